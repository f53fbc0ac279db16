// Stand-in for the TapTap SDK kit's shared state (outside code): holds what TapTapSdk.init was given.
package com.taptap.sdk.kit.internal

import android.content.Context
import com.taptap.sdk.core.TapTapSdkOptions

object TapTapKit {
    lateinit var context: Context
    internal lateinit var sdkOptions: TapTapSdkOptions

    fun getSdkOptions(): TapTapSdkOptions = sdkOptions

    /** The stand-in only knows the production environment. */
    fun isRND(): Boolean = false
}
