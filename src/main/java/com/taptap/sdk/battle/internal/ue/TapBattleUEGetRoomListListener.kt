/*
 * Passes room list query results to the engine bridge. On success it encodes RoomListData with the
 * shared TapJson configuration, and on failure it routes the ErrorResponse through
 * TapBattleUERouter.
 */
package com.taptap.sdk.battle.internal.ue

import com.taptap.sdk.battle.GetRoomListListener
import com.taptap.sdk.battle.model.ErrorResponse
import com.taptap.sdk.battle.model.RoomListData
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.encodeToString

internal class TapBattleUEGetRoomListListener(
  private val callback: EngineBridgeCallback,
) : GetRoomListListener {
  override fun onSuccess(data: RoomListData) {
    val result =
      try {
        // Encoding failures are logged under the TapJson tag and yield null instead of
        // propagating, so the engine still gets a success call.
        TapJson.json.encodeToString(data)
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
