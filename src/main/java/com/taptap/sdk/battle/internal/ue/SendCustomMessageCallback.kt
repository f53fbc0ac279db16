/*
 * Passes the result of sending a custom message to the engine bridge. Success goes to
 * TapBattleUERouter.emitSuccess, and a failure hands its ErrorResponse unchanged to emitFailure on
 * the same callback.
 */
package com.taptap.sdk.battle.internal.ue

import com.taptap.sdk.battle.SendCustomMessageListener
import com.taptap.sdk.battle.model.ErrorResponse
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback

internal class SendCustomMessageCallback(
    private val callback: EngineBridgeCallback
) : SendCustomMessageListener {
    override fun onSuccess() {
        TapBattleUERouter.emitSuccess(callback)
    }

    override fun onFailure(error: ErrorResponse) {
        TapBattleUERouter.emitFailure(callback, error)
    }
}
