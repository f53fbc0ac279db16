package com.taptap.sdk.battle.model

import kotlinx.serialization.Serializable

/**
 * 登录请求参数
 */
@Serializable
 data class SignInRequest(
    val clientId: String = "",
    val clientToken: String = "",
    val accessToken: AccessToken = AccessToken(),
)
