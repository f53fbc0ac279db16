/*
 * Listener for one frame input send: empty success, or an ErrorResponse.
 */
package com.taptap.sdk.battle

import com.taptap.sdk.battle.model.ErrorResponse

interface SendFrameInputListener {
    fun onSuccess()

    fun onFailure(error: ErrorResponse)
}
