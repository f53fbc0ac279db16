// Stand-in for the TapTap SDK core's options (outside code). Region 1 is GLOBAL, anything else CN.
package com.taptap.sdk.core

import com.taptap.sdk.initializer.api.model.RegionType

class TapTapSdkOptions(val clientId: String, val clientToken: String, regionType: Int) {
    val region = if (regionType == 1) RegionType.GLOBAL else RegionType.CN
    var screenOrientation = 0
    var enableLog = false
}
