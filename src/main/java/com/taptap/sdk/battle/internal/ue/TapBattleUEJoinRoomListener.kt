/*
 * Reports join room results to the engine: the joined RoomInfo is serialized with TapJson and
 * emitted as success, while a failure passes the ErrorResponse straight to TapBattleUERouter.
 */
package com.taptap.sdk.battle.internal.ue

import com.taptap.sdk.battle.JoinRoomListener
import com.taptap.sdk.battle.model.ErrorResponse
import com.taptap.sdk.battle.model.RoomInfo
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.encodeToString

internal class TapBattleUEJoinRoomListener(
  private val callback: EngineBridgeCallback,
) : JoinRoomListener {
  override fun onSuccess(roomInfo: RoomInfo) {
    val result =
      try {
        // A throw here is caught, logged and mapped to null, so the engine still receives a
        // success call carrying the fallback text.
        TapJson.json.encodeToString(roomInfo)
      } catch (e: Exception) {
        TapLogger.loge("TapJson", throwable = e)
        null
      }
    // Fall back to a fixed message when serialization fails
    TapBattleUERouter.emitSuccess(callback, result ?: "json convert error")
  }

  override fun onFailure(error: ErrorResponse) {
    TapBattleUERouter.emitFailure(callback, error)
  }
}
