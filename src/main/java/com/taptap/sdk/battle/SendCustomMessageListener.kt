/*
 * Listener for a custom message send: empty success, or an ErrorResponse.
 */
package com.taptap.sdk.battle

import com.taptap.sdk.battle.model.ErrorResponse

interface SendCustomMessageListener {
    fun onSuccess()

    fun onFailure(error: ErrorResponse)
}
