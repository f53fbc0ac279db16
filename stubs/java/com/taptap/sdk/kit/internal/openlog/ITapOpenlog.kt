// Stand-in for the TapTap SDK kit's event log types (outside code); nothing in this project logs events.
package com.taptap.sdk.kit.internal.openlog

interface ITapOpenlog

interface ITapOpenlogService {
    fun obtainOpenlog(project: String, version: String): ITapOpenlog
}
