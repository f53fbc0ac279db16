/*
 * Listener for a player custom properties update: empty success, or an ErrorResponse.
 */
package com.taptap.sdk.battle

import com.taptap.sdk.battle.model.ErrorResponse

interface UpdatePlayerCustomPropertiesListener {
    fun onSuccess()

    fun onFailure(error: ErrorResponse)
}
