/*
 * Callback for a connect request: onSuccess gets the player's ID, onFailure the error response.
 */
package com.taptap.sdk.battle

import com.taptap.sdk.battle.model.ErrorResponse
import org.json.JSONException

interface ConnectListener {
    /**
     * @param playerId 玩家的 PlayerId
     */
    @Throws(JSONException::class)
    fun onSuccess(playerId: String)

    fun onFailure(error: ErrorResponse)
}
