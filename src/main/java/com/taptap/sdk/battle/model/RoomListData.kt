/*
 * Holds one serializable page of room summaries, with an offset and a more-pages flag.
 */
package com.taptap.sdk.battle.model

import kotlinx.serialization.Serializable

/**
 * Missing fields decode to defaults: an empty list, offset zero and no more pages.
 */
@Serializable
data class RoomListData(
    val rooms: List<RoomBasicInfo> = emptyList(),
    val offset: Int = 0,
    val hasMore: Boolean = false,
)
