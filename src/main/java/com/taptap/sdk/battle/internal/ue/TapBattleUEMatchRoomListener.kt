/*
 * Delivers room matching results to the engine bridge through TapBattleUERouter. On success it
 * emits the matched RoomInfo as TapJson text, and on failure it emits the ErrorResponse.
 */
package com.taptap.sdk.battle.internal.ue

import com.taptap.sdk.battle.MatchRoomListener
import com.taptap.sdk.battle.model.ErrorResponse
import com.taptap.sdk.battle.model.RoomInfo
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.encodeToString

internal class TapBattleUEMatchRoomListener(private val callback: EngineBridgeCallback) :
  MatchRoomListener {
  override fun onSuccess(roomInfo: RoomInfo) {
    val result =
      try {
        // Serialization exceptions are logged and converted to null instead of propagating out of
        // onSuccess, so the callback still gets a success emission.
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
