package com.taptap.sdk.battle.internal.ue

import com.taptap.sdk.battle.KickRoomPlayerListener
import com.taptap.sdk.battle.model.ErrorResponse
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback

internal class TapBattleUEKickRoomPlayerListener(private val callback: EngineBridgeCallback) :
  KickRoomPlayerListener {
  /**
   * Success carries no payload; only a failure forwards an ErrorResponse to the engine.
   */
  override fun onSuccess() {
    TapBattleUERouter.emitSuccess(callback)
  }

  override fun onFailure(error: ErrorResponse) {
    TapBattleUERouter.emitFailure(callback, error)
  }
}
