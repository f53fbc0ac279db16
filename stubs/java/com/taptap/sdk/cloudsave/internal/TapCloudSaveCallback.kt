// Stand-in for the TapTap cloud save module's status callback (outside code).
package com.taptap.sdk.cloudsave.internal

interface TapCloudSaveCallback {
    fun onResult(status: Int)
}
