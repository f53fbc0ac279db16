/*
 * Serializable player settings keyed by their property names; absent fields decode to their
 * defaults.
 */
package com.taptap.sdk.battle.model

import kotlinx.serialization.Serializable

@Serializable
data class PlayerConfig(
    val customStatus: Int = 0,
    val customProperties: String = ""
) {
    companion object;
}
