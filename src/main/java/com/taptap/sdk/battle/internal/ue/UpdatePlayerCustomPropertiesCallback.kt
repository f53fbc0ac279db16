/*
 * Passes the result of updating a player's custom properties back to the engine bridge, sending
 * success through emitSuccess and a failure's ErrorResponse through emitFailure.
 */
package com.taptap.sdk.battle.internal.ue

import com.taptap.sdk.battle.UpdatePlayerCustomPropertiesListener
import com.taptap.sdk.battle.model.ErrorResponse
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback

internal class UpdatePlayerCustomPropertiesCallback(
    private val callback: EngineBridgeCallback
) : UpdatePlayerCustomPropertiesListener {
    override fun onSuccess() {
        TapBattleUERouter.emitSuccess(callback)
    }

    override fun onFailure(error: ErrorResponse) {
        TapBattleUERouter.emitFailure(callback, error)
    }
}
