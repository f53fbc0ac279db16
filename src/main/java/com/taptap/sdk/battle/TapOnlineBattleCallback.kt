/*
 * Receives events pushed by the battle server about players, room properties, frame sync and the
 * connection. BattleManager reads each event's fields from the notification JSON and calls every
 * registered instance with them.
 */
package com.taptap.sdk.battle

import com.taptap.sdk.battle.model.FrameData
import com.taptap.sdk.battle.model.FrameSyncInfo
import com.taptap.sdk.battle.model.PlayerInfo

/**
 * 在线对战通知回调
 */
interface TapOnlineBattleCallback {
    fun onPlayerEntered(roomId: String, playerInfo: PlayerInfo)

    fun onPlayerLeft(roomId: String, roomOwnerId: String, playerId: String)

    fun onPlayerOffline(roomId: String, roomOwnerId: String, playerId: String)

    /**
     * Status and property changes arrive without a room id. BattleManager fills any field missing
     * from the payload with "" or 0, so an absent field looks the same as an empty one.
     */
    fun onPlayerCustomStatusChanged(playerId: String, status: Int)

    fun onPlayerCustomPropertiesChanged(playerId: String, properties: String)

    fun onRoomPropertiesChanged(id: String, name: String, customProperties: String)

    fun onFrameSyncStarted(frameSyncInfo: FrameSyncInfo)

    fun onFrameReceived(frameData: FrameData)

    fun onFrameSyncStopped(roomId: String, frameSyncId: Int, reason: Int)

    fun onBattleServiceError()

    fun onDisconnected(code: Int, msg: String)

    fun onPlayerKicked(roomId: String, playerId: String)

    fun onCustomMessageReceived(playerId: String, msg: String)
}
