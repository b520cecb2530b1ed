/*
 * Gives callers one entry point for regional offline maps. Region lists and details are fetched
 * through RegionalApiClient and parsed by RegionJsonParser. Download control is forwarded to
 * DownloadOrchestrator, and installed state is read from InstalledRegionCatalog and
 * RegionPackageStore. Sessions can only be built through create, which initializes the
 * orchestrator and sets its active data source before any method runs. Queue and task state live
 * in the orchestrator, not in the session.
 */
package ai.garvevel.maps.regionaloffline.release.internal

import ai.garvevel.maps.regionaloffline.release.client.DownloadForegroundHook
import ai.garvevel.maps.regionaloffline.release.client.RegionalOfflineConfig
import ai.garvevel.maps.regionaloffline.release.preview.TileDatabaseRegistry
import android.content.Context
import kotlinx.coroutines.flow.StateFlow

internal class RegionalOfflineSession private constructor(
    private val appContext: Context,
    val config: RegionalOfflineConfig,
    private val api: RegionalApiClient
) {
    /**
     * This is re-read from TileServerDataSource on every access rather than captured at creation,
     * so every later call uses whatever id that source reports at that moment.
     */
    val dataSourceId: Int
        get() = TileServerDataSource.dataSourceId

    companion object {
        fun create(context: Context, config: RegionalOfflineConfig): RegionalOfflineSession {
            // Only the application context is kept, so a session never holds on to the Activity or
            // Service that created it.
            val appContext = context.applicationContext
            val api = RegionalApiClient(config)
            // The orchestrator must be initialized before the data source is set, because setting
            // it affects where the queue is loaded from and saved to.
            DownloadOrchestrator.init(appContext, api)
            DownloadOrchestrator.setActiveDataSource(TileServerDataSource.dataSourceId)
            return RegionalOfflineSession(appContext, config, api)
        }
    }

    val downloadTasks: StateFlow<Map<Int, DownloadProgress>> get() = DownloadOrchestrator.tasks

    fun setForegroundDownloadHook(hook: DownloadForegroundHook?) {
        DownloadOrchestrator.setForegroundHook(hook)
    }

    fun reconcileDownloadsAfterForeground() {
        DownloadOrchestrator.reconcileAfterForeground()
    }

    /**
     * A network failure passes through as is, and a parse failure is rethrown by getOrThrow and
     * caught by mapCatching, so both end up as a failed Result.
     */
    fun fetchRegionList() =
        api.get(api.regionsListUrl(dataSourceId)).mapCatching { body ->
            RegionJsonParser.parseListResponse(body).getOrThrow()
        }

    fun fetchRegionDetailWithJson(regionId: Int): Result<Pair<RegionDetail, String>> {
        // The raw body is returned alongside the parsed detail so it can be handed to
        // enqueueDownload as detailJson without a second request.
        return api.get(api.regionDetailUrl(regionId, dataSourceId)).mapCatching { body ->
            RegionJsonParser.parseDetailResponse(body).getOrThrow() to body
        }
    }

    fun enqueueDownload(
        regionId: Int,
        detail: RegionDetail,
        detailJson: String,
        clearBefore: Boolean = false
    ) {
        // The session's current data source id is passed with every enqueue, so the task is tied
        // to the active source.
        DownloadOrchestrator.enqueue(regionId, detail, detailJson, clearBefore, dataSourceId)
    }

    fun pauseDownload(regionId: Int) = DownloadOrchestrator.pause(regionId)
    fun resumeDownload(regionId: Int) = DownloadOrchestrator.resume(regionId)
    fun cancelDownload(regionId: Int) = DownloadOrchestrator.cancel(regionId)
    fun deleteRegion(regionId: Int) = DownloadOrchestrator.deleteRegion(regionId)

    fun listInstalledRegions(): List<InstalledRegionSummary> =
        InstalledRegionCatalog.listInstalled(appContext, dataSourceId)

    fun loadOfflineDetail(regionId: Int): Pair<RegionDetail, String> =
        InstalledRegionCatalog.loadOfflineDetail(appContext, regionId, dataSourceId)

    fun queueRecordFor(regionId: Int): DownloadTaskRecord? =
        DownloadOrchestrator.queueRecordFor(regionId)

    /**
     * Re-applies this session's data source at orchestrator level (queue load/save uses this value).
     * The argument is not used.
     */
    fun setActiveDataSource(dataSourceId: Int) {
        DownloadOrchestrator.setActiveDataSource(this.dataSourceId)
    }

    fun manifestDbPathsForRegion(regionId: Int): List<String> =
        RegionPackageStore.filterManifestPathsForRegion(
            regionId,
            manifestRegionalTileDbPaths(),
            dataSourceId
        )

    fun manifestDbPathsForAllInstalled(): List<String> {
        // Both early returns skip work: listing installed regions is avoided when the manifest has
        // no paths.
        val all = manifestRegionalTileDbPaths()
        if (all.isEmpty()) return emptyList()
        // Only fully intact regions count; for example, if regions 3 and 5 are installed but 5 has
        // a failed tar, only region 3's paths are returned.
        val okIds = listInstalledRegions().filter { it.allTarsOk }.map { it.regionId }.toSet()
        if (okIds.isEmpty()) return emptyList()
        return okIds.flatMap { regionId ->
            RegionPackageStore.filterManifestPathsForRegion(regionId, all, dataSourceId)
        }.distinct()
    }

    private fun manifestRegionalTileDbPaths(): List<String> {
        return RegionPackageStore.readManifestRegionalTileDbPaths(appContext, dataSourceId)
    }

    fun clearPreviewTilePaths() {
        TileDatabaseRegistry.clear(appContext)
    }
}
