package com.taptap.sdk.battle.model

import kotlinx.serialization.Serializable

/**
 * 房间配置。
 */
@Serializable
data class RoomConfig(
    /**
     * 房间最大人数
     */
    val maxPlayerCount: Int = 0,
    /**
     * 房间类型
     */
    val type: String = "",
    /**
     * 匹配参数
     */
    val matchParams: Map<String, String> = emptyMap(),
    /**
     * 房间名称（可选）
     */
    val name: String = "",
    /**
     * 自定义属性（可选）
     */
    val customProperties: String = ""
)
