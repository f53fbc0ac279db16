// Stand-in for the TapTap SDK anti-addiction check, a server check (plain stand-in): startup lets the player
// play (500), exit reports 1000; both go to every registered callback.
package com.taptap.sdk.compliance

import android.app.Activity
import java.util.concurrent.CopyOnWriteArrayList

object TapTapCompliance {
    private val callbacks = CopyOnWriteArrayList<TapTapComplianceCallback>()
    private var userId = ""

    @JvmStatic
    fun registerComplianceCallback(callback: TapTapComplianceCallback) {
        callbacks.addIfAbsent(callback)
    }

    @JvmStatic
    fun unregisterComplianceCallback(callback: TapTapComplianceCallback) {
        callbacks.remove(callback)
    }

    @JvmStatic
    fun startup(activity: Activity, userIdentifier: String) {
        userId = userIdentifier
        callbacks.forEach { it.onComplianceResult(500, mapOf("user_id" to userIdentifier)) }
    }

    @JvmStatic
    fun exit() {
        callbacks.forEach { it.onComplianceResult(1000, mapOf("user_id" to userId)) }
        userId = ""
    }
}
