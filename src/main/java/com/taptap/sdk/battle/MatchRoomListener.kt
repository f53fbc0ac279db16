/*
 * Listener for room matching: the matched room's RoomInfo, or an ErrorResponse.
 */
package com.taptap.sdk.battle

import com.taptap.sdk.battle.model.ErrorResponse
import com.taptap.sdk.battle.model.RoomInfo

interface MatchRoomListener {
    fun onSuccess(roomInfo: RoomInfo)

    fun onFailure(error: ErrorResponse)
}
