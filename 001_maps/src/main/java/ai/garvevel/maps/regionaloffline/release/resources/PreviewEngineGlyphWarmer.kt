/*
 * Warms a region's preview resources. It checks the database paths, makes sure the map singleton
 * exists and derives camera hints from the regional databases. Then, under a 90-second timeout, it
 * registers the databases, waits for the map and turns on cache-only mode. For each preview style
 * it loads the style, moves the camera to the hinted centre and zoom, repaints, waits three
 * seconds and records readiness. The registry is cleared on every exit, and small callback classes
 * and a main-dispatcher helper wrap the same continuation steps.
 */
package ai.garvevel.maps.regionaloffline.release.resources

import ai.garvevel.maps.Garvevel
import ai.garvevel.maps.camera.CameraPosition
import ai.garvevel.maps.core.MapView
import ai.garvevel.maps.core.OnMapReadyCallback
import ai.garvevel.maps.core.GarvevelMap
import ai.garvevel.maps.core.Style
import ai.garvevel.maps.offline.OfflineAmbientAuditLog
import ai.garvevel.maps.regionaloffline.release.internal.RegionCameraBounds
import ai.garvevel.maps.regionaloffline.release.preview.CacheOnlyPreviewMode
import ai.garvevel.maps.regionaloffline.release.preview.TileDatabaseRegistry
import android.content.Context
import android.os.SystemClock
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import timber.log.Timber

/**
 * Warms the map's internal glyph cache at [MapView] preview zoom after regional DBs are installed.
 *
 * Uses [ai.garvevel.maps.regionaloffline.release.preview.TileDatabaseRegistry] with the given
 * region DBs, then loads each preview style and triggers repaint with cache-only mode.
 */
object PreviewEngineGlyphWarmer {

    private const val TAG = "RegionalOfflineRelease"
    /**
     * The limit covers database registration, the map wait and every style together; the settle
     * delay alone uses 30 s of it for 10 styles.
     */
    private const val GLYPH_WARM_TIMEOUT_MS = 90_000L
    private const val GLYPH_WARM_SETTLE_MS = 3_000L

    /**
     * Throws IllegalStateException when there are no paths, no camera hints, or on timeout.
     * Progress is reported before each style with a zero-based index, so for 4 styles the last
     * call reports 3 done.
     */
    suspend fun warmInstalledRegion(
        context: Context,
        mapView: MapView,
        dataSourceId: Int,
        regionId: Int,
        regionDbPaths: List<String>,
        onStyleProgress: ((stylesDone: Int, stylesTotal: Int, currentStyleName: String) -> Unit)? = null,
    ) {
        if (regionDbPaths.isEmpty()) {
            throw IllegalStateException("Display warm skipped: no regional db paths region=$regionId")
        }
        // The singleton is created from the application context only when it is absent, and before
        // any map work starts.
        if (!Garvevel.hasInstance()) {
            Garvevel.getInstance(context.applicationContext, null)
        }
        val hints = RegionCameraBounds.cameraHintsFromRegionalDbPaths(regionDbPaths)
            ?: throw IllegalStateException("Display warm skipped: no camera hints region=$regionId")
        val styles = PreviewStyleCatalog.getStyleNames()
        val t0 = SystemClock.elapsedRealtime()
        OfflineAmbientAuditLog.i(
            "displayWarm START region=%d ds=%d pathCount=%d styles=%s",
            regionId, dataSourceId, regionDbPaths.size, styles.joinToString(","),
        )
        Timber.tag(TAG).i(
            "displayWarm START region=%d ds=%d pathCount=%d",
            regionId, dataSourceId, regionDbPaths.size,
        )
        // withTimeout cancels the inner work on expiry, and that case is rethrown as
        // IllegalStateException with the cause attached. Other exceptions propagate unchanged.
        try {
            withTimeout(GLYPH_WARM_TIMEOUT_MS) {
                warmOnMain(context, mapView, dataSourceId, regionDbPaths, hints, styles, onStyleProgress)
            }
            OfflineAmbientAuditLog.i(
                "displayWarm END ok region=%d ds=%d elapsedMs=%d",
                regionId, dataSourceId, SystemClock.elapsedRealtime() - t0,
            )
            Timber.tag(TAG).i(
                "displayWarm END ok region=%d elapsedMs=%d",
                regionId, SystemClock.elapsedRealtime() - t0,
            )
        } catch (e: TimeoutCancellationException) {
            OfflineAmbientAuditLog.w(
                "displayWarm END timeout region=%d ds=%d elapsedMs=%d",
                regionId, dataSourceId, SystemClock.elapsedRealtime() - t0,
            )
            throw IllegalStateException("Display warm timed out for region $regionId", e)
        } finally {
            // Runs on success, timeout and error alike, so the registered databases never outlive
            // one warm call.
            TileDatabaseRegistry.clear(context.applicationContext)
        }
    }

    private suspend fun warmOnMain(
        appContext: Context,
        mapView: MapView,
        dataSourceId: Int,
        regionDbPaths: List<String>,
        hints: RegionCameraBounds.Hints,
        styles: List<String>,
        onStyleProgress: ((Int, Int, String) -> Unit)?,
    ) {
        // Suspends until registration has completed and the map is ready. A timeout cancels this
        // wait.
        val map = suspendCancellableCoroutine<GarvevelMap> { cont ->
            TileDatabaseRegistry.register(
                appContext,
                regionDbPaths,
            ) {
                // Once the tile databases are registered, hand back the map instance.
                mapView.getMapAsync { readyMap -> cont.resume(readyMap) }
            }
        }
        // The flag makes sure disable runs only after enable returned without throwing.
        var cacheOnlyEnabled = false
        try {
            CacheOnlyPreviewMode.enable(map)
            cacheOnlyEnabled = true
            // A zero delta limits loading to the hinted zoom, with no prefetch of neighbouring
            // zooms.
            map.setPrefetchZoomDelta(0)

            styles.forEachIndexed { styleIndex, styleName ->
                onStyleProgress?.invoke(styleIndex, styles.size, styleName)
                val styleUri = PreviewStyleCatalog.uriForName(styleName)
                // The camera moves only after the style has loaded, so the repaint draws the new
                // style.
                suspendCancellableCoroutine<Unit> { cont ->
                    map.setStyle(Style.Builder().fromUri(styleUri), Style.OnStyleLoaded { cont.resume(Unit) })
                }
                map.setCameraPosition(
                    CameraPosition.Builder().target(hints.center).zoom(hints.zoom).build(),
                )
                map.triggerRepaint()
                // The repaint is not awaited; the fixed delay gives glyphs and tiles time to load.
                // Readiness is recorded only after the delay, so a timeout partway through leaves
                // later styles unrecorded.
                delay(GLYPH_WARM_SETTLE_MS)
                PreviewResourceReadiness.recordPreviewStyleLoaded(
                    appContext, styleName, dataSourceId,
                )
            }
        } finally {
            if (cacheOnlyEnabled) {
                CacheOnlyPreviewMode.disable(map)
            }
        }
    }
}

// Requests the map and resumes the continuation once it is ready.
internal class MapReadyThunk(
    private val mapView: MapView,
    private val cont: CancellableContinuation<GarvevelMap>
) : () -> Unit {
    /**
     * Serves as a zero-argument completion callback that does the same map request as the lambda
     * in warmOnMain.
     */
    override fun invoke() {
        mapView.getMapAsync(OnMapReadyForWarm(cont))
    }
}

internal class OnMapReadyForWarm(private val cont: CancellableContinuation<GarvevelMap>) :
    OnMapReadyCallback {
    /**
     * The continuation must be resumed only once; resuming it a second time throws.
     */
    override fun onMapReady(garvevelMap: GarvevelMap) {
        cont.resume(garvevelMap)
    }
}

internal class OnStyleLoadedCallback(private val cont: CancellableContinuation<Unit>) :
    Style.OnStyleLoaded {
    /**
     * Resumes the style-load wait, which lets the loop go on to the camera move.
     */
    override fun onStyleLoaded(style: Style) {
        cont.resume(Unit)
    }
}

internal suspend fun warmInstalledRegionOnMain(
    context: Context,
    mapView: MapView,
    dataSourceId: Int,
    regionDbPaths: List<String>,
    hints: RegionCameraBounds.Hints,
    styleNames: List<String>,
    onStyleProgress: (completedStyles: Int, totalStyles: Int, styleName: String) -> Unit
) {
    // Main.immediate skips the re-dispatch when the caller is already on the main thread. Unlike
    // warmInstalledRegion, this path adds no timeout and does not clear the registry.
    withContext(Dispatchers.Main.immediate) {
        PreviewEngineGlyphWarmer.warmOnMain(
            context.applicationContext,
            mapView,
            dataSourceId,
            regionDbPaths,
            hints,
            styleNames,
            onStyleProgress
        )
    }
}
