/*
 * Turns leave room results into engine bridge calls through TapBattleUERouter: success emits with
 * no data, and failure forwards the ErrorResponse.
 */
package com.taptap.sdk.battle.internal.ue

import com.taptap.sdk.battle.LeaveRoomListener
import com.taptap.sdk.battle.model.ErrorResponse
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback

internal class TapBattleUELeaveRoomListener(private val callback: EngineBridgeCallback) :
  LeaveRoomListener {
  override fun onSuccess() {
    TapBattleUERouter.emitSuccess(callback)
  }

  override fun onFailure(error: ErrorResponse) {
    TapBattleUERouter.emitFailure(callback, error)
  }
}
