// Stand-in for the TapTap SDK initializer's init check (outside code): true once TapTapSdk.init succeeded.
package com.taptap.sdk.initializer.api.check

object TapSdkChecker {
    @Volatile
    internal var initialized = false

    fun checkInitialize(): Boolean = initialized
}
