/*
 * Passes the stop-frame-sync result to the engine. Success calls emitSuccess and failure calls
 * emitFailure with the service's ErrorResponse, both on the callback held from construction.
 */
package com.taptap.sdk.battle.internal.ue

import com.taptap.sdk.battle.StopFrameSyncListener
import com.taptap.sdk.battle.model.ErrorResponse
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback

internal class StopFrameSyncCallback(
    private val callback: EngineBridgeCallback
) : StopFrameSyncListener {
    override fun onSuccess() {
        TapBattleUERouter.emitSuccess(callback)
    }

    override fun onFailure(error: ErrorResponse) {
        TapBattleUERouter.emitFailure(callback, error)
    }
}
