/*
 * Turns battle-service callbacks into named events for an engine bridge. Each override packs its
 * arguments into a JSON string and passes it, with an event name, to TapBattleUERouter.emitEvent.
 * Service errors and disconnects are the exceptions: they go through emitState with a numeric
 * code. The listener holds no state besides the EngineBridgeCallback it was built with, so every
 * event from one registration reaches that callback in the order the battle service calls these
 * methods.
 */
package com.taptap.sdk.battle.internal.ue

import com.taptap.sdk.battle.TapOnlineBattleCallback
import com.taptap.sdk.battle.model.FrameData
import com.taptap.sdk.battle.model.FrameSyncInfo
import com.taptap.sdk.battle.model.PlayerInfo
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.encodeToString
import org.json.JSONObject

/**
 * Holds only the bridge callback, so one instance acts as a single TapOnlineBattleCallback whose
 * events all go to that callback.
 */
internal class OnlineBattleCallbackListener(
    private val callback: EngineBridgeCallback
) : TapOnlineBattleCallback {

    override fun onPlayerEntered(roomId: String, playerInfo: PlayerInfo) {
        val payload = JSONObject().apply {
            put("roomId", roomId)
            // An encoding failure is caught, logged under the "TapJson" tag with its throwable,
            // and turned into null so that the event is still built.
            val playerInfoJson = try {
                TapJson.json.encodeToString(playerInfo)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            }
            // The encoded text is parsed back into a JSONObject, so playerInfo is nested in the
            // payload as an object rather than as a quoted string.
            put("playerInfo", JSONObject(playerInfoJson ?: "json convert error"))
        }.toString()
        TapBattleUERouter.emitEvent(callback, "playerEntered", payload)
    }

    override fun onPlayerLeft(roomId: String, roomOwnerId: String, playerId: String) {
        val payload = JSONObject().apply {
            put("roomId", roomId)
            put("roomOwnerId", roomOwnerId)
            put("playerId", playerId)
        }.toString()
        TapBattleUERouter.emitEvent(callback, "playerLeft", payload)
    }

    override fun onPlayerOffline(roomId: String, roomOwnerId: String, playerId: String) {
        val payload = JSONObject().apply {
            put("roomId", roomId)
            put("roomOwnerId", roomOwnerId)
            put("playerId", playerId)
        }.toString()
        TapBattleUERouter.emitEvent(callback, "playerOffline", payload)
    }

    override fun onPlayerCustomStatusChanged(playerId: String, status: Int) {
        val payload = JSONObject().apply {
            put("playerId", playerId)
            put("status", status)
        }.toString()
        TapBattleUERouter.emitEvent(callback, "playerCustomStatusChanged", payload)
    }

    override fun onPlayerCustomPropertiesChanged(playerId: String, properties: String) {
        val payload = JSONObject().apply {
            put("playerId", playerId)
            put("properties", properties)
        }.toString()
        TapBattleUERouter.emitEvent(callback, "playerCustomPropertiesChanged", payload)
    }

    override fun onRoomPropertiesChanged(id: String, name: String, customProperties: String) {
        val payload = JSONObject().apply {
            put("id", id)
            put("name", name)
            put("customProperties", customProperties)
        }.toString()
        TapBattleUERouter.emitEvent(callback, "roomPropertiesChanged", payload)
    }

    override fun onFrameSyncStarted(frameSyncInfo: FrameSyncInfo) {
        // Frame-sync start and frame receipt differ from the other events: the serialized model
        // itself is the whole payload, with no roomId wrapper around it.
        val frameSyncInfoJson = try {
            TapJson.json.encodeToString(frameSyncInfo)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
        // If encoding failed, the payload is the plain text "json convert error" rather than JSON.
        TapBattleUERouter.emitEvent(callback, "frameSyncStarted", frameSyncInfoJson ?: "json convert error")
    }

    override fun onFrameReceived(frameData: FrameData) {
        val frameDataJson = try {
            TapJson.json.encodeToString(frameData)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
        TapBattleUERouter.emitEvent(callback, "frameReceived", frameDataJson ?: "json convert error")
    }

    override fun onFrameSyncStopped(roomId: String, frameSyncId: Int, reason: Int) {
        val payload = JSONObject().apply {
            put("roomId", roomId)
            put("frameSyncId", frameSyncId)
            put("reason", reason)
        }.toString()
        TapBattleUERouter.emitEvent(callback, "frameSyncStopped", payload)
    }

    override fun onBattleServiceError() {
        // Reported as a state change with the fixed code 4 and no error detail, unlike the
        // disconnected event below.
        TapBattleUERouter.emitState(callback, "battleServiceError", 4)
    }

    override fun onDisconnected(code: Int, msg: String) {
        // The disconnect code is sent twice: once as the state code and again inside the error
        // JSON that buildErrorJson builds from code and msg.
        TapBattleUERouter.emitState(callback, "disconnected", code, TapBattleUERouter.buildErrorJson(code, msg))
    }

    override fun onPlayerKicked(roomId: String, playerId: String) {
        val payload = JSONObject().apply {
            put("roomId", roomId)
            put("playerId", playerId)
        }.toString()
        TapBattleUERouter.emitEvent(callback, "playerKicked", payload)
    }

    override fun onCustomMessageReceived(playerId: String, msg: String) {
        val payload = JSONObject().apply {
            put("playerId", playerId)
            put("msg", msg)
        }.toString()
        TapBattleUERouter.emitEvent(callback, "customMessageReceived", payload)
    }
}
