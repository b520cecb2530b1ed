/*
 * Warms map display resources for the installed offline regions of one data source, one region at
 * a time. warmInstalledRegionIfNeeded checks the region's warmed flag and requires network access
 * and download-preview readiness. It then takes the region's tile database paths from the
 * manifest, hands them to PreviewEngineGlyphWarmer and records the region as warmed.
 * runPendingDisplayWarm merges region ids queued in DownloadOrchestrator with installed, fully
 * downloaded but unwarmed regions, warms each in turn and reports the outcome back to the
 * orchestrator. One shared mutex serializes every single-region warm.
 */
package ai.garvevel.maps.regionaloffline.release.resources

import ai.garvevel.maps.core.MapView
import ai.garvevel.maps.regionaloffline.release.internal.DownloadOrchestrator
import ai.garvevel.maps.regionaloffline.release.internal.InstalledRegionCatalog
import ai.garvevel.maps.regionaloffline.release.internal.NetworkConnectivity
import ai.garvevel.maps.regionaloffline.release.internal.RegionPackageStore

import android.content.Context

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import timber.log.Timber

/**
 * 展示预热编排：按 region 串行。
 */
object PreviewDisplayWarmCoordinator {
    private const val TAG = "RegionalOfflineRelease"

    /**
     * Held for the whole of each single-region warm, so concurrent callers wait rather than
     * warming two regions at once. Kotlin's Mutex is not reentrant, so code run under the lock
     * must not call warmInstalledRegionIfNeeded again.
     */
    private val warmMutex = Mutex()

    /**
     * 对已安装的单个 region 执行展示预热。
     */
    suspend fun warmInstalledRegionIfNeeded(
        context: Context,
        mapView: MapView,
        dataSourceId: Int,
        regionId: Int,
        onStyleProgress: ((fetchedStyleCount: Int, styleCount: Int, styleId: String) -> Unit)? = null,
    ): Result<Unit> = warmMutex.withLock {
        // Every failure, including the error() calls below, becomes a failed Result instead of
        // being thrown to the caller; only cancellation is rethrown.
        runCatching {
            val app = context.applicationContext
            // An already warmed region returns success before any network check, so
            // runPendingDisplayWarm still counts it and completes it in the orchestrator.
            if (PreviewDisplayWarmStore.isRegionWarmed(app, dataSourceId, regionId)) {
                Timber.tag(TAG).d(
                    "displayWarm skip already warmed region=%d ds=%d",
                    regionId,
                    dataSourceId,
                )
                return@runCatching
            }
            if (!NetworkConnectivity.hasInternet(app)) {
                error(
                    "STYLE_NOT_CACHED: no network for display warm region=$regionId"
                )
            }
            if (!PreviewResourceReadiness.downloadReady(app, dataSourceId)) {
                error(
                    "STYLE_NOT_CACHED: download preview not ready before display warm"
                )
            }

            // The manifest lists regional tile databases, and only those matching this region are
            // passed to the warmer.
            val paths = RegionPackageStore.filterManifestPathsForRegion(
                regionId,
                RegionPackageStore.readManifestRegionalTileDbPaths(app, dataSourceId),
                dataSourceId,
            )
            PreviewEngineGlyphWarmer.warmInstalledRegion(
                context = app,
                mapView = mapView,
                dataSourceId = dataSourceId,
                regionId = regionId,
                regionalTileDbFileNames = paths,
                onStyleProgress = onStyleProgress,
            )
            // The flag is written only after the glyph warmer returns without throwing, so a
            // failed or cancelled warm leaves the region eligible for a later retry.
            PreviewDisplayWarmStore.markRegionWarmed(app, dataSourceId, regionId)
            PreviewResourceDiagnostics.logReadinessSummary(
                app,
                dataSourceId,
                "displayWarm region=$regionId",
            )
        }.onFailure { if (it is CancellationException) throw it }
    }

    /**
     * 处理 [DownloadOrchestrator.pendingDisplayWarmRegionIds] 及已安装但未预热的 region。
     *
     * @return 本次成功预热的 region 数量
     */
    suspend fun runPendingDisplayWarm(
        context: Context,
        mapView: MapView,
        dataSourceId: Int,
        onRegionProgress: ((regionId: Int, progressPercent: Int) -> Unit)? = null,
    ): Int {
        // Checked once up front; returning 0 here leaves the queue untouched, so queued regions
        // stay pending for a later run.
        if (!NetworkConnectivity.hasInternet(context)) {
            Timber.tag(TAG).d("runPendingDisplayWarm skipped: offline ds=%d", dataSourceId)
            return 0
        }
        // 需全部预热完再结束，不能首个完成就停。
        val pendingFromQueue = DownloadOrchestrator
            .pendingDisplayWarmRegionIds(dataSourceId)
            .toList()
        val installedUnwarmed = InstalledRegionCatalog.listInstalled(context, dataSourceId)
            .filter { it.allTarsOk }
            .filter { !PreviewDisplayWarmStore.isRegionWarmed(context, dataSourceId, it.regionId) }
            .map { it.regionId }
        // Queue order comes first and duplicates are dropped, e.g. queue [3, 5] and unwarmed [5,
        // 7] give [3, 5, 7].
        val targetRegions = (pendingFromQueue + installedUnwarmed).distinct()

        var doneCount = 0
        for (regionId in targetRegions) {
            onRegionProgress?.invoke(regionId, 0)
            // Progress is (fetchedStyleCount + 1) * 100 / styleCount, e.g. 4 styles with 0 fetched
            // gives 25 and with 3 fetched gives 100. coerceAtLeast(1) avoids a division by zero
            // when styleCount is 0.
            val onStyleProgress: (Int, Int, String) -> Unit = { fetchedStyleCount, styleCount, _ ->
                val regionProgress = (fetchedStyleCount + 1) * 100 / styleCount.coerceAtLeast(1)
                onRegionProgress?.invoke(regionId, regionProgress)
                DownloadOrchestrator.publishDisplayWarmProgress(
                    regionId = regionId,
                    dataSourceId = dataSourceId,
                    warmPercent = regionProgress,
                )
            }
            // Each call takes the mutex separately, so other warm callers can run between two
            // regions of this loop.
            val result = warmInstalledRegionIfNeeded(
                context = context,
                mapView = mapView,
                dataSourceId = dataSourceId,
                regionId = regionId,
                onStyleProgress = onStyleProgress,
            )
            if (result.isSuccess) {
                DownloadOrchestrator.completeDisplayWarm(regionId, dataSourceId)
                doneCount++
            } else {
                val error = result.exceptionOrNull()?.message ?: "Display warm failed"
                Timber.tag(TAG).w(
                    result.exceptionOrNull(),
                    "displayWarm failed region=%d ds=%d",
                    regionId,
                    dataSourceId,
                )
                // Only queued regions are failed in the orchestrator. An installed region that
                // fails is just logged, and because its flag stays unset it is selected again on
                // the next run.
                if (regionId in pendingFromQueue) {
                    DownloadOrchestrator.failDisplayWarm(regionId, dataSourceId, error)
                }
            }
        }
        // The count includes regions skipped because they were already warmed.
        return doneCount
    }
}
