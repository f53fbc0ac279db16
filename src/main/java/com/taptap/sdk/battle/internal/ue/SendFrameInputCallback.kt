/*
 * Passes the outcome of sending frame input to the wrapped bridge callback, mapping onSuccess to
 * emitSuccess and onFailure to emitFailure with the ErrorResponse as received.
 */
package com.taptap.sdk.battle.internal.ue

import com.taptap.sdk.battle.SendFrameInputListener
import com.taptap.sdk.battle.model.ErrorResponse
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback

internal class SendFrameInputCallback(
    private val callback: EngineBridgeCallback
) : SendFrameInputListener {
    override fun onSuccess() {
        TapBattleUERouter.emitSuccess(callback)
    }

    override fun onFailure(error: ErrorResponse) {
        TapBattleUERouter.emitFailure(callback, error)
    }
}
