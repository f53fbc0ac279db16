package com.taptap.sdk.battle.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 创建房间配置
 *
 * @param roomConfig 房间配置
 * @param playerConfig 玩家配置
 */
@Serializable
data class CreateRoomConfig(
        @SerialName("roomCfg")
        val roomConfig: RoomConfig = RoomConfig(),
        @SerialName("playerCfg")
        val playerConfig: PlayerConfig = PlayerConfig()
)
