/*
 * Declares the regional offline API: catalog and detail fetches that return Result, download
 * control keyed by Int region id, progress and preview-bundle status exposed as StateFlow, and
 * main-thread hooks for download pages and listeners. Deprecated members carry default bodies that
 * forward to their replacements, so implementers supply only the current names.
 * fetchRegionDetailWithJson adapts the newer OfflineRegionDetailResult into the older pair shape.
 */
package ai.garvevel.maps.regionaloffline.release_v2.client

import ai.garvevel.maps.core.GarvevelMap

import android.os.Bundle

import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner

import kotlinx.coroutines.flow.StateFlow

/**
 * Public API for regional offline maps: catalog, details, downloads and preview resources.
 */
interface RegionalOfflineClient {

    fun previewBundleImportStatus(): PreviewBundleImportStatus

    /** @see previewBundleImportStatus */
    @Deprecated(
        message = "Use previewBundleImportStatus()",
        replaceWith = ReplaceWith("previewBundleImportStatus()"),
    )
    /**
     * Forwards to previewBundleImportStatus(), so it returns whatever the current method returns.
     */
    fun ambientImportStatus(): PreviewBundleImportStatus = previewBundleImportStatus()

    /** @see previewBundleImportStatus */
    @Deprecated(
        message = "Use previewBundleImportStatus",
        replaceWith = ReplaceWith("previewBundleImportStatus"),
    )
    /**
     * The default getter returns the same StateFlow as previewBundleImportStatus, so old and new
     * collectors observe identical values.
     */
    val ambientEnsureStatus: StateFlow<PreviewBundleImportStatus>
        get() = previewBundleImportStatus

    /** Install consumer-owned foreground marking used during offline downloads. */
    @MainThread
    fun setDownloadForegroundHook(hook: DownloadForegroundHook?)

    @MainThread
    fun beginDownloadPage(owner: LifecycleOwner, savedInstanceState: Bundle? = null)

    @MainThread
    fun endDownloadPage()

    /**
     * clearBefore defaults to false, and the outcome is reported through the returned Result.
     */
    suspend fun download(regionId: Int, clearBefore: Boolean = false): Result<Unit>

    @MainThread
    fun controlDownload(regionId: Int, action: DownloadAction)

    suspend fun queryRegions(): Result<OfflineRegionSnapshot>

    /**
     * Map keys are region ids, the same Int ids passed to download and controlDownload.
     */
    val downloadProgress: StateFlow<Map<Int, OfflineDownloadProgress>>

    suspend fun fetchRegionList(): Result<List<OfflineCatalogItem>>

    val previewBundleImportStatus: StateFlow<PreviewBundleImportStatus>

    fun offlinePreviewResourceStatus(): OfflinePreviewResourceStatus

    /** @see offlinePreviewResourceStatus */
    @Deprecated(
        message = "Use offlinePreviewResourceStatus()",
        replaceWith = ReplaceWith("offlinePreviewResourceStatus()"),
    )
    fun previewResourceStatus(): OfflinePreviewResourceStatus = offlinePreviewResourceStatus()

    fun hasInstalledOfflineRegions(): Boolean

    fun listInstalledRegions(): List<OfflineInstalledRegion>

    fun loadOfflineDetail(regionId: Int): OfflineRegionDetailResult

    /**
     * The return type is nullable, so callers must handle a region that has no queue record.
     */
    fun queueRecordFor(regionId: Int): OfflineQueueRecord?

    /** Fetches region detail together with its detail JSON string. */
    suspend fun fetchRegionDetail(regionId: Int): Result<OfflineRegionDetailResult>

    /** @see fetchRegionDetail(regionId) */
    @Deprecated(
        message = "Use fetchRegionDetail(regionId) returning OfflineRegionDetailResult",
        replaceWith = ReplaceWith("fetchRegionDetail(regionId)"),
    )
    suspend fun fetchRegionDetailWithJson(
        regionId: Int,
    ): Result<Pair<OfflineRegionDetail, String>> {
        // A failure from fetchRegionDetail passes through unchanged, because mapCatching runs only
        // on a success.
        return fetchRegionDetail(regionId)
            .mapCatching { result ->
                val detail = checkNotNull(result.detail) {
                    "Region detail missing for regionId=$regionId"
                }
                val detailJson = checkNotNull(result.detailJson) {
                    "Region detail JSON missing for regionId=$regionId"
                }
                detail to detailJson
            }
    }

    @MainThread
    fun focusPreviewRegion(map: GarvevelMap, regionId: Int): Boolean

    /**
     * Main-thread only, like removeDownloadProgressListener, which takes the same listener type to
     * undo this registration.
     */
    @MainThread
    fun addDownloadProgressListener(listener: OfflineDownloadProgressListener)

    @MainThread
    fun removeDownloadProgressListener(listener: OfflineDownloadProgressListener)
}
