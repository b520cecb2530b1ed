/*
 * Gives regional offline maps one entry point over the network client and the shared
 * DownloadOrchestrator. create must run first: it builds the RegionalApiClient, passes it to
 * DownloadOrchestrator.init, sets the orchestrator's active data source and then returns the
 * session. Catalog and detail fetches go through the client and are parsed from JSON. Queueing,
 * pausing, cancelling, deleting and progress are delegated to the orchestrator. dataSourceId is
 * read from TileServerDataSource on each call, while the orchestrator's active source is set in
 * create.
 */
package ai.garvevel.maps.regionaloffline.release_v2.internal

import ai.garvevel.maps.regionaloffline.release_v2.client.DownloadForegroundHook
import ai.garvevel.maps.regionaloffline.release_v2.client.RegionalOfflineConfig
import ai.garvevel.maps.regionaloffline.release_v2.preview.InstalledRegionalTilePaths
import android.content.Context
import kotlinx.coroutines.flow.StateFlow

/**
 * Facade for network + download orchestration.
 */
internal class RegionalOfflineSession private constructor(
    private val appContext: Context,
    val config: RegionalOfflineConfig,
    private val api: RegionalApiClient
) {
    /** Active data source id used for catalog URLs and installed-region lookups. */
    val dataSourceId: Int get() = TileServerDataSource.dataSourceId

    /**
     * The state lives in the DownloadOrchestrator singleton, so every session instance sees the
     * same task map keyed by region id.
     */
    val downloadTasks: StateFlow<Map<Int, DownloadProgress>> get() = DownloadOrchestrator.tasks

    /**
     * Passing null clears the hook on the orchestrator.
     */
    fun setForegroundDownloadHook(hook: DownloadForegroundHook?) {
        DownloadOrchestrator.foregroundHook = hook
    }

    fun reconcileDownloadsAfterForeground() {
        DownloadOrchestrator.reconcileAfterForeground()
    }

    /**
     * A fetch error and a parse error both end as a failed Result, because getOrThrow inside
     * mapCatching turns the parser's failure into that Result.
     */
    fun fetchRegionList() =
        api.get(api.regionsListUrl(dataSourceId)).mapCatching { body ->
            RegionJsonParser.parseListResponse(body).getOrThrow()
        }

    /**
     * The raw JSON is returned next to the parsed detail so it can be handed to enqueueDownload as
     * detailJson.
     */
    fun fetchRegionDetailWithJson(regionId: Int): Result<Pair<RegionDetail, String>> =
        api.get(api.regionDetailUrl(regionId, dataSourceId)).mapCatching { body ->
            RegionJsonParser.parseDetailResponse(body).getOrThrow() to body
        }

    /**
     * dataSourceId is read at enqueue time, so the task is tied to the source that is active now.
     */
    fun enqueueDownload(regionId: Int, detail: RegionDetail, detailJson: String, clearBefore: Boolean = false) {
        DownloadOrchestrator.enqueue(regionId, detail, detailJson, clearBefore, dataSourceId)
    }

    fun pauseDownload(regionId: Int) = DownloadOrchestrator.pause(regionId)

    fun resumeDownload(regionId: Int) = DownloadOrchestrator.resume(regionId)

    fun cancelDownload(regionId: Int) = DownloadOrchestrator.cancel(regionId)

    fun deleteRegion(regionId: Int) = DownloadOrchestrator.deleteRegion(regionId)

    fun listInstalledRegions(): List<InstalledRegionSummary> =
        InstalledRegionCatalog.listInstalled(appContext, dataSourceId)

    fun loadOfflineDetail(regionId: Int): Pair<RegionDetail?, String?> =
        InstalledRegionCatalog.loadOfflineDetail(appContext, regionId, dataSourceId)

    fun queueRecordFor(regionId: Int): DownloadTaskRecord? =
        DownloadOrchestrator.queueRecordFor(regionId)

    /** Manifest tile DB paths that belong to [regionId]. */
    fun manifestDbPathsForRegion(regionId: Int): List<String> =
        RegionPackageStore.filterManifestPathsForRegion(regionId, manifestRegionalTileDbPaths(), dataSourceId)

    /** All installed regional tile DB paths for the active data source. */
    fun manifestDbPathsForAllInstalled(): List<String> =
        InstalledRegionalTilePaths.forDataSource(appContext, dataSourceId)

    /**
     * Reads the manifest for the active data source. manifestDbPathsForRegion then keeps the
     * entries that belong to one region.
     */
    private fun manifestRegionalTileDbPaths(): List<String> =
        RegionPackageStore.readManifestRegionalTileDbPaths(appContext, dataSourceId)

    companion object {
        fun create(context: Context, config: RegionalOfflineConfig): RegionalOfflineSession {
            // The application context is kept so the session does not hold on to a shorter-lived
            // context passed in.
            val app = context.applicationContext
            val api = RegionalApiClient(config)
            // The orchestrator is a shared singleton, so create hands it this session's client
            // before the session is used.
            DownloadOrchestrator.init(app, api)
            DownloadOrchestrator.setActiveDataSource(TileServerDataSource.dataSourceId)
            return RegionalOfflineSession(app, config, api)
        }
    }
}
