// Stand-in for the TapTap SDK kit's engine bridge (outside code): the callback an engine hands in and the
// result that is encoded for it (code 0 for success, -1 for failure, with the content as given).
package com.taptap.sdk.kit.internal.enginebridge

import kotlinx.serialization.Serializable

fun interface EngineBridgeCallback {
    fun onResult(result: String)
}

@Serializable
data class EngineBridgeResult(val code: Int, val content: String)

fun generateBridgeSuccessResult(content: String) = EngineBridgeResult(0, content)

fun generateBridgeFailureResult(content: String) = EngineBridgeResult(-1, content)
