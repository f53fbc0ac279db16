/*
 * Returns the outcome of a player custom status update to the engine bridge callback, using
 * emitSuccess on success and emitFailure with the ErrorResponse on failure.
 */
package com.taptap.sdk.battle.internal.ue

import com.taptap.sdk.battle.UpdatePlayerCustomStatusListener
import com.taptap.sdk.battle.model.ErrorResponse
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback

internal class UpdatePlayerCustomStatusCallback(
    private val callback: EngineBridgeCallback
) : UpdatePlayerCustomStatusListener {
    override fun onSuccess() {
        TapBattleUERouter.emitSuccess(callback)
    }

    override fun onFailure(error: ErrorResponse) {
        TapBattleUERouter.emitFailure(callback, error)
    }
}
