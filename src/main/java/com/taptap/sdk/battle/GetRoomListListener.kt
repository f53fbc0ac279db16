/*
 * Listener for a room list query: one RoomListData page, or an ErrorResponse.
 */
package com.taptap.sdk.battle

import com.taptap.sdk.battle.model.ErrorResponse
import com.taptap.sdk.battle.model.RoomListData

interface GetRoomListListener {
    fun onSuccess(data: RoomListData)

    fun onFailure(error: ErrorResponse)
}
