// Stand-in for the TapTap SDK initializer's region (outside code).
package com.taptap.sdk.initializer.api.model

enum class RegionType { CN, GLOBAL }
