// Stand-in for the TapTap SDK kit's logger (outside code, not served by any registry): writes to android.util.Log.
package com.taptap.sdk.kit.internal

import android.util.Log

object TapLogger {
    fun logi(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun loge(tag: String, message: String? = null, throwable: Throwable? = null) {
        Log.e(tag, message ?: throwable?.message ?: "", throwable)
    }
}

fun logInfo(message: String) = TapLogger.logi("TapSDK", message)

fun logError(message: String, throwable: Throwable? = null) = TapLogger.loge("TapSDK", message, throwable)
