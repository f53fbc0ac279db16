/*
 * Serializable frame: an id plus its player inputs, defaulting to 0 and an empty list.
 */
package com.taptap.sdk.battle.model

import kotlinx.serialization.Serializable

@Serializable
data class FrameData(
    val id: Int = 0,
    val inputs: List<PlayerInputInfo> = emptyList()
)
