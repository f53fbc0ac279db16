/*
 * Listener for kicking a player: success carries nothing, failure an ErrorResponse.
 */
package com.taptap.sdk.battle

import com.taptap.sdk.battle.model.ErrorResponse

interface KickRoomPlayerListener {
    fun onSuccess()

    fun onFailure(error: ErrorResponse)
}
