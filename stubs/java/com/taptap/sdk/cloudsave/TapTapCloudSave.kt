// Stand-in for the TapTap cloud save service (outside code): keeps archives and their bytes in memory and
// answers each request on a worker thread, as the network service does.
package com.taptap.sdk.cloudsave

import com.taptap.sdk.cloudsave.internal.TapCloudSaveCallback
import com.taptap.sdk.cloudsave.internal.TapCloudSaveRequestCallback
import java.io.File
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

object TapTapCloudSave {
    private const val STATUS_READY = 0
    private const val ERROR_NOT_FOUND = 404
    private const val ERROR_NO_FILE = 400

    private val worker = Executors.newSingleThreadExecutor { Thread(it, "cloudsave").apply { isDaemon = true } }
    private val callbacks = CopyOnWriteArrayList<TapCloudSaveCallback>()
    /**
     * Archives and their bytes live only in this object, shared by every caller whoever is signed
     * in and lost when the process ends, whereas the cloud service keeps them on its server for
     * each player.
     */
    private val archives = LinkedHashMap<String, ArchiveData>()
    private val files = HashMap<String, ByteArray>()

    @JvmStatic
    fun registerCloudSaveCallback(callback: TapCloudSaveCallback) {
        callbacks.addIfAbsent(callback)
        callback.onResult(STATUS_READY)
    }

    @JvmStatic
    fun unregisterCloudSaveCallback(callback: TapCloudSaveCallback) {
        callbacks.remove(callback)
    }

    @JvmStatic
    fun getArchiveList(callback: TapCloudSaveRequestCallback) = answer(callback) {
        callback.onArchiveListResult(archives.values.toList())
    }

    @JvmStatic
    fun createArchive(
        metadata: ArchiveMetadata, archiveFilePath: String, archiveCoverPath: String?,
        callback: TapCloudSaveRequestCallback
    ) = answer(callback) {
        save(null, metadata, archiveFilePath, archiveCoverPath, callback)?.let { callback.onArchiveCreated(it) }
    }

    @JvmStatic
    fun updateArchive(
        archiveUuid: String, metadata: ArchiveMetadata, archiveFilePath: String, archiveCoverPath: String?,
        callback: TapCloudSaveRequestCallback
    ) = answer(callback) {
        val old = archives[archiveUuid]
        if (old == null) {
            callback.onRequestError(ERROR_NOT_FOUND, "archive not found: $archiveUuid")
        } else {
            save(old, metadata, archiveFilePath, archiveCoverPath, callback)?.let { callback.onArchiveUpdated(it) }
        }
    }

    @JvmStatic
    fun getArchiveData(archiveUuid: String, archiveFileId: String, callback: TapCloudSaveRequestCallback) =
        answer(callback) {
            val data = files[archiveFileId]
            if (archives[archiveUuid]?.fileId != archiveFileId || data == null) {
                callback.onRequestError(ERROR_NOT_FOUND, "archive not found: $archiveUuid")
            } else {
                callback.onArchiveDataResult(data.copyOf())
            }
        }

    @JvmStatic
    fun deleteArchive(archiveUuid: String, callback: TapCloudSaveRequestCallback) = answer(callback) {
        val removed = archives.remove(archiveUuid)
        if (removed == null) {
            callback.onRequestError(ERROR_NOT_FOUND, "archive not found: $archiveUuid")
        } else {
            files.remove(removed.fileId)
            callback.onArchiveDeleted(removed)
        }
    }

    private fun save(
        old: ArchiveData?, meta: ArchiveMetadata, path: String, coverPath: String?,
        callback: TapCloudSaveRequestCallback
    ): ArchiveData? {
        val file = File(path)
        if (!file.isFile) {
            callback.onRequestError(ERROR_NO_FILE, "archive file not found: $path")
            return null
        }
        val bytes = file.readBytes()
        val now = System.currentTimeMillis()
        // Only the cover file's length is kept, never its bytes, and no request here answers
        // through onArchiveCoverResult, whereas the service stores the cover image with the
        // archive.
        val data = ArchiveData(
            old?.uuid ?: UUID.randomUUID().toString(), UUID.randomUUID().toString(), meta.name, meta.summary,
            meta.extra, meta.playtime, bytes.size.toLong(), coverPath?.let { File(it).length() } ?: 0L,
            old?.createdTime ?: now, now
        )
        old?.let { files.remove(it.fileId) }
        files[data.fileId] = bytes
        archives[data.uuid] = data
        return data
    }

    /** Runs the request on the worker, holding this object's lock while it reads or changes the archives. */
    private fun answer(callback: TapCloudSaveRequestCallback, request: () -> Unit) {
        worker.execute {
            synchronized(this) {
                try {
                    request()
                } catch (e: Exception) {
                    callback.onRequestError(-1, e.message ?: e.toString())
                }
            }
        }
    }
}
