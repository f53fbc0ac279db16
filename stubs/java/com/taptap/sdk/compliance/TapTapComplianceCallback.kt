// Stand-in for the TapTap SDK compliance module's result callback (outside code).
package com.taptap.sdk.compliance

interface TapTapComplianceCallback {
    fun onComplianceResult(code: Int, extra: Map<String, Any>?)
}
