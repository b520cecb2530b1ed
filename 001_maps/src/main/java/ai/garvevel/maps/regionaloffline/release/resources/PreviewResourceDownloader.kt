/*
 * Warms preview map styles and sprites through a map view's engine before download paths, and
 * reports readiness from PreviewResourceReadiness. ensureDownloadPreviewReady holds a mutex,
 * switches to IO and calls ensureEnginePreviewResources. That call returns early when already
 * ready, fails without network, and otherwise prefetches on the main dispatcher and records the
 * styles as cached. Failures come back as a Result instead of being thrown.
 */
package ai.garvevel.maps.regionaloffline.release.resources

import ai.garvevel.maps.core.MapView
import ai.garvevel.maps.regionaloffline.release.internal.NetworkConnectivity
import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

/**
 * Coordinates preview map style + sprite warming before download paths.
 */
object PreviewResourceDownloader {

    private const val TAG = "RegionalOfflineRelease"

    /**
     * Each check refreshes status, so repeated calls reflect the latest recorded state.
     */
    fun areDownloadPreviewReady(context: Context, dataSourceId: Int): Boolean =
        PreviewResourceReadiness.refreshStatus(context, dataSourceId).downloadReady

    fun arePreviewResourcesReady(context: Context, dataSourceId: Int): Boolean =
        PreviewResourceReadiness.refreshStatus(context, dataSourceId).stylesReady

    /**
     * Prefetch styles and sprites through [mapView]'s engine cache.
     */
    suspend fun ensureDownloadPreviewReady(
        context: Context,
        dataSourceId: Int,
        mapView: MapView
    ): Result<Unit> = enginePrefetchMutex.withLock {
        withContext(Dispatchers.IO) {
            runCatching {
                ensureEnginePreviewResources(
                    context,
                    dataSourceId,
                    mapView,
                    "ensureDownloadPreviewReady"
                )
                // Re-checks after the prefetch because recording styles as cached does not by
                // itself guarantee downloadReady; a still-false result becomes a failed Result.
                if (!areDownloadPreviewReady(context, dataSourceId)) {
                    throw IllegalStateException(
                        "STYLE_NOT_CACHED: download preview prefetch incomplete ds=$dataSourceId"
                    )
                }
            }
        }
    }

    /** Alias for [ensureDownloadPreviewReady]. */
    suspend fun ensurePreviewResourcesReady(
        context: Context,
        dataSourceId: Int,
        mapView: MapView
    ): Result<Unit> = ensureDownloadPreviewReady(context, dataSourceId, mapView)

    /**
     * Serializes prefetches so concurrent callers wait; a later caller usually hits the
     * already-ready early return.
     */
    private val enginePrefetchMutex = Mutex()

    internal suspend fun ensureEnginePreviewResources(
        context: Context,
        dataSourceId: Int,
        mapView: MapView,
        reason: String
    ) {
        PreviewResourceDiagnostics.logReadinessSummary(context, dataSourceId, "$reason START")

        if (areDownloadPreviewReady(context, dataSourceId)) {
            Timber.tag(TAG).i("%s: already downloadReady ds=%d", reason, dataSourceId)
            return
        }

        if (!NetworkConnectivity.hasInternet(context)) {
            throw IllegalStateException(
                "STYLE_NOT_CACHED: no network for preview resources"
            )
        }

        Timber.tag(TAG).i("%s engine prefetch START ds=%d", reason, dataSourceId)
        // Only the prefetch call runs on the main dispatcher; immediate skips a redispatch when
        // the caller is already on main.
        withContext(Dispatchers.Main.immediate) {
            PreviewEnginePrefetcher.ensureStylesAndSprites(context, mapView, dataSourceId)
        }
        // Reached only if the prefetch returned without throwing, so a failed prefetch records
        // nothing.
        PreviewResourceReadiness.recordAllPreviewStylesCached(context, dataSourceId)
        PreviewResourceDiagnostics.logReadinessSummary(
            context,
            dataSourceId,
            "$reason afterEnginePrefetch"
        )
    }
}
