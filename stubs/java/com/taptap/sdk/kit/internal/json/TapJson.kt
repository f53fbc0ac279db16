// Stand-in for the TapTap SDK kit's shared kotlinx Json instance (outside code).
package com.taptap.sdk.kit.internal.json

import kotlinx.serialization.json.Json

object TapJson {
    val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
}
