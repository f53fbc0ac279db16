// Stand-in for the TapTap SDK login module's account (outside code).
package com.taptap.sdk.login

data class TapTapAccount(
    val openId: String,
    val unionId: String,
    val name: String,
    val avatar: String,
    val email: String,
)
