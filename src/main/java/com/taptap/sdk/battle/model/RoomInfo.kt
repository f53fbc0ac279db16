package com.taptap.sdk.battle.model

import kotlinx.serialization.Serializable

/**
 * 房间信息；缺失的字段按默认值解码。
 */
@Serializable
data class RoomInfo(
    val id: String = "",
    val name: String = "",
    val type: String = "",
    val ownerId: String = "",
    val status: Int = 0,
    val customProperties: String = "",
    val maxPlayerCount: Int = 0,
    val createTime: String = "",
    val players: List<PlayerInfo> = emptyList(),
)
