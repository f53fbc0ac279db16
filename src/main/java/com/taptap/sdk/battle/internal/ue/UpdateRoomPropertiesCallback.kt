/*
 * Sends the result of a room properties update to the engine bridge. onSuccess maps to
 * TapBattleUERouter.emitSuccess, and onFailure hands its ErrorResponse to emitFailure.
 */
package com.taptap.sdk.battle.internal.ue

import com.taptap.sdk.battle.UpdateRoomPropertiesListener
import com.taptap.sdk.battle.model.ErrorResponse
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback

internal class UpdateRoomPropertiesCallback(
    private val callback: EngineBridgeCallback
) : UpdateRoomPropertiesListener {
    override fun onSuccess() {
        TapBattleUERouter.emitSuccess(callback)
    }

    override fun onFailure(error: ErrorResponse) {
        TapBattleUERouter.emitFailure(callback, error)
    }
}
