/* Stand-in for the native battle library "onlinebattle_sdk": empty, so that System.loadLibrary succeeds;
 * the work is done by the Kotlin stand-in TapOnlineBattleRemote. */
