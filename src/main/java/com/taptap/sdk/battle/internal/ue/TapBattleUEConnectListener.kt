/*
 * Adapts connection results for the engine bridge: success sends the player ID wrapped in a JSON
 * object, and failure hands the ErrorResponse to TapBattleUERouter.
 */
package com.taptap.sdk.battle.internal.ue

import com.taptap.sdk.battle.ConnectListener
import com.taptap.sdk.battle.model.ErrorResponse
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import org.json.JSONObject

internal class TapBattleUEConnectListener(private val callback: EngineBridgeCallback) :
  ConnectListener {
  override fun onSuccess(playerId: String) {
    val jsonObject =
      JSONObject().apply {
        // For playerId "p1" the payload is {"playerId":"p1"}, and JSONObject escapes any quotes
        // inside the ID.
        put("playerId", playerId)
      }
    TapBattleUERouter.emitSuccess(callback, jsonObject.toString())
  }

  override fun onFailure(error: ErrorResponse) {
    TapBattleUERouter.emitFailure(callback, error)
  }
}
