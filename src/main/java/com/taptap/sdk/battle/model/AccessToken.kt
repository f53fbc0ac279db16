/*
 * Models a kid and key pair that kotlinx.serialization can encode and decode.
 */
package com.taptap.sdk.battle.model

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when either field is absent.
 */
@Serializable
data class AccessToken(
        val kid: String = "",
        val key: String = ""
)
