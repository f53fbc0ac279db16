package com.taptap.sdk.battle.internal

import android.content.Context
import com.taptap.sdk.startup.task.TaskInitializer

/**
 * The battle module's init task: TapTapSdk.init runs it with the application context.
 */
internal class BattleInitializeTask : TaskInitializer {
  override fun init(context: Context) {
    BattleSDK.initialize(context)
  }
}
