/*
 * Serializable player record whose fields all have defaults, so decoding accepts input with any of
 * its keys missing.
 */
package com.taptap.sdk.battle.model

import kotlinx.serialization.Serializable

@Serializable
data class PlayerInfo(
    val id: String = "",
    val status: Int = 0,
    val customStatus: Int = 0,
    val customProperties: String = ""

)
