/*
 * Pairs room and player settings for serialization under the keys "roomCfg" and "playerCfg"; a
 * missing key decodes to its default.
 */
package com.taptap.sdk.battle.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MatchRoomConfig(
    @SerialName("roomCfg") val roomConfig: RoomConfig = RoomConfig(),
    @SerialName("playerCfg") val playerConfig: PlayerConfig = PlayerConfig()
) {
    companion object;
}
