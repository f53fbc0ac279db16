// Stand-in for the TapTap SDK compliance module's options (outside code).
package com.taptap.sdk.compliance.option

class TapTapComplianceOptions(val showSwitchAccount: Boolean, val useAgeRange: Boolean)
