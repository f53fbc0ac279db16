// Stand-in for the TapTap sign-in service (plain stand-in): after SDK init each login signs in a new account
// with generated ids, kept until logout; before init it fails.
package com.taptap.sdk.login

import android.app.Activity
import com.taptap.sdk.initializer.api.check.TapSdkChecker
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import java.util.UUID

object TapTapLogin {
    @Volatile
    private var account: TapTapAccount? = null

    @JvmStatic
    fun loginWithScopes(activity: Activity, scopes: Array<String>, callback: TapTapCallback<TapTapAccount>) {
        if (!TapSdkChecker.checkInitialize()) {
            callback.onFail(TapTapException(-1, "TapTap SDK is not initialized"))
            return
        }
        val id = UUID.randomUUID().toString().replace("-", "")
        val signedIn = TapTapAccount(id, "u$id", "Player ${id.take(6)}", "", "")
        account = signedIn
        callback.onSuccess(signedIn)
    }

    @JvmStatic
    fun getCurrentTapAccount(): TapTapAccount? = account

    @JvmStatic
    fun logout() {
        account = null
    }
}
