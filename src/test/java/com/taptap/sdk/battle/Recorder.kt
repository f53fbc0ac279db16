package com.taptap.sdk.battle

import android.content.Context
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.initializer.api.check.TapSdkChecker
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals

/** Records each call on the listeners and callbacks it makes, as (method name, first argument). */
class Recorder {
    val calls = mutableListOf<Pair<String, Any?>>()

    inline fun <reified T> of(): T = Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { p, m, a ->
        when (m.name) {
            "equals" -> p === a?.get(0)
            "hashCode" -> System.identityHashCode(p)
            "toString" -> "recorded ${T::class.simpleName}"
            else -> {
                calls.add(m.name to a?.firstOrNull())
                null
            }
        }
    } as T

    /** Takes the first recorded call, which must have this method name, and gives its argument. */
    fun take(method: String): Any? {
        val (name, argument) = calls.removeAt(0)
        assertEquals(method, name)
        return argument
    }

    companion object {
        fun initSdk(context: Context) {
            if (!TapSdkChecker.checkInitialize()) TapTapSdk.init(context, TapTapSdkOptions("client-id", "client-token", 0), null)
        }
    }
}
