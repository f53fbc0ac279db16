/*
 * Relays disconnect results to the engine: success emits through TapBattleUERouter without a
 * payload, and failure forwards the ErrorResponse.
 */
package com.taptap.sdk.battle.internal.ue

import com.taptap.sdk.battle.DisconnectListener
import com.taptap.sdk.battle.model.ErrorResponse
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback

internal class TapBattleUEDisconnectListener(private val callback: EngineBridgeCallback) :
  DisconnectListener {
  override fun onSuccess() {
    TapBattleUERouter.emitSuccess(callback)
  }

  override fun onFailure(error: ErrorResponse) {
    TapBattleUERouter.emitFailure(callback, error)
  }
}
