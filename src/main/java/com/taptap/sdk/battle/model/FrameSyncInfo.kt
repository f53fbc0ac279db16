/*
 * Serializable sync setup holding a room, a frame-sync id and a seed, with serverTime stored under
 * the key serverTms.
 */
package com.taptap.sdk.battle.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FrameSyncInfo(
    val roomInfo: RoomInfo = RoomInfo(),
    val frameSyncId: Int = 0,
    val seed: Int = 0,
    @SerialName("serverTms")
    val serverTime: String = ""
)
