/*
 * Serializable room summary record, where every property has a default so absent fields still
 * decode.
 */
package com.taptap.sdk.battle.model

import kotlinx.serialization.Serializable

@Serializable
data class RoomBasicInfo(
    val id: String = "",
    val name: String = "",
    val type: String = "",
    val customProperties: String = "",
    val maxPlayerCount: Int = 0,
    val playerCount: Int = 0,
    val createTime: String = "",
)
