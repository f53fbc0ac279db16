/*
 * Forwards room creation results to the engine through TapBattleUERouter. On success it sends the
 * created RoomInfo as a TapJson string, and on failure it passes the ErrorResponse on unchanged.
 */
package com.taptap.sdk.battle.internal.ue

import com.taptap.sdk.battle.CreateRoomListener
import com.taptap.sdk.battle.model.ErrorResponse
import com.taptap.sdk.battle.model.RoomInfo
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.encodeToString

internal class TapBattleUECreateRoomListener(
  private val callback: EngineBridgeCallback,
) : CreateRoomListener {
  override fun onSuccess(roomInfo: RoomInfo) {
    val result =
      try {
        // An exception from encoding is logged and turned into null, so a serialization error does
        // not escape onSuccess and the callback is still answered.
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
