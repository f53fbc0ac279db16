// Stand-in for the TapTap SDK initializer's callback (outside code).
package com.taptap.sdk.initializer.api

interface TapInitCallback {
    fun onInitSuccess()

    fun onInitFail(code: Int, message: String)
}
