// Stand-in for the TapTap cloud save module's archive record (outside code).
package com.taptap.sdk.cloudsave

data class ArchiveData(
    val uuid: String,
    val fileId: String,
    val name: String,
    val summary: String,
    val extra: String,
    val playtime: Int,
    val saveSize: Long,
    val coverSize: Long,
    val createdTime: Long,
    val modifiedTime: Long,
)
