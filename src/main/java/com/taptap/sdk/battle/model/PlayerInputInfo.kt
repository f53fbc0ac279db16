/*
 * Serializable record of one player's input data and its server time, with defaults for every
 * field.
 */
package com.taptap.sdk.battle.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlayerInputInfo(
    val playerId:String = "",
    val data: String = "",

    @SerialName("serverTms")
    val serverTime: String = ""
)
