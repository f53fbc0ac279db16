// Stand-in for the TapTap SDK core's init (outside code): refuses an empty client id or token, else keeps the
// options and context for TapTapKit, runs each module's init tasks and reports success to the callbacks.
package com.taptap.sdk.core

import android.content.Context
import com.taptap.sdk.compliance.option.TapTapComplianceOptions
import com.taptap.sdk.initialize.Sdk_tap_battle_TaskFactory
import com.taptap.sdk.initializer.api.TapInitCallback
import com.taptap.sdk.initializer.api.check.TapSdkChecker
import com.taptap.sdk.kit.internal.TapTapKit
import java.util.concurrent.CopyOnWriteArrayList

object TapTapSdk {
    private val callbacks = CopyOnWriteArrayList<TapInitCallback>()

    @JvmStatic
    fun addInitCallback(callback: TapInitCallback) {
        callbacks.addIfAbsent(callback)
    }

    @JvmStatic
    fun removeInitCallback(callback: TapInitCallback) {
        callbacks.remove(callback)
    }

    @JvmStatic
    fun init(context: Context, options: TapTapSdkOptions, complianceOptions: TapTapComplianceOptions?) {
        if (options.clientId.isBlank() || options.clientToken.isBlank()) {
            callbacks.forEach { it.onInitFail(-1, "clientId and clientToken are required") }
            return
        }
        TapTapKit.context = context
        TapTapKit.sdkOptions = options
        Sdk_tap_battle_TaskFactory().create().sortedBy { it.sortScore }.forEach {
            it.initClass.getDeclaredConstructor().newInstance().init(context)
        }
        TapSdkChecker.initialized = true
        callbacks.forEach { it.onInitSuccess() }
    }
}
