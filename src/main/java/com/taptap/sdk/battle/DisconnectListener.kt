/*
 * Listener for disconnecting: success carries nothing, failure gets an ErrorResponse.
 */
package com.taptap.sdk.battle

import com.taptap.sdk.battle.model.ErrorResponse

interface DisconnectListener {
    fun onSuccess()

    fun onFailure(error: ErrorResponse)
}
