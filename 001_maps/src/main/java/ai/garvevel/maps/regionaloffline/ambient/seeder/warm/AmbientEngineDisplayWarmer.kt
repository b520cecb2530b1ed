package ai.garvevel.maps.regionaloffline.ambient.seeder.warm

import ai.garvevel.maps.Garvevel
import ai.garvevel.maps.camera.CameraPosition
import ai.garvevel.maps.core.MapView
import ai.garvevel.maps.core.GarvevelMap
import ai.garvevel.maps.core.Style
import ai.garvevel.maps.regionaloffline.ambient.catalog.AmbientStyleCatalog
import android.content.Context
import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import timber.log.Timber
import kotlin.coroutines.resume

/**
 * Visits each ambient style, centers the camera on the region overview hint, and lets the engine
 * fetch tiles in cache-only mode while the regional offline DBs are registered.
 */
object AmbientEngineDisplayWarmer {

    private const val TAG = "AmbientDisplayWarm"
    private const val TIMEOUT_MS = 90_000L
    /** Let the async cache-only+prefetch wave settle after each style. */
    private const val SETTLE_MS = 3_000L

    suspend fun warmRegion(
        context: Context,
        mapView: MapView,
        regionDbPaths: List<String>,
        onStyleProgress: ((styleIndex: Int, total: Int, styleName: String) -> Unit)? = null,
    ) {
        // Fails fast, because with no paths there is nothing to register and no camera hints to
        // compute.
        if (regionDbPaths.isEmpty()) throw IllegalStateException("Display warm skipped: no regional db paths")
        val hints = AmbientWarmRegionCamera.cameraHintsFromRegionalDbPaths(regionDbPaths)
            ?: throw IllegalStateException("Display warm skipped: no camera hints")
        if (!Garvevel.hasInstance()) {
            Garvevel.getInstance(context.applicationContext, null)
        }

        val styleNames = AmbientStyleCatalog.styleNames
        val t0 = SystemClock.elapsedRealtime()
        Timber.tag(TAG).i("displayWarm START paths=%d", regionDbPaths.size)
        try {
            // One 90 s budget covers every style together, not each style. At 3 s of settle per
            // style plus the style load, a long catalog can run out of time before the last style.
            withTimeout(TIMEOUT_MS) {
                // Main.immediate runs the warmer inline when already on the main thread and
                // dispatches there otherwise; the map view must only be touched from main.
                withContext(Dispatchers.Main.immediate) {
                    // The application context is passed so the warmer never retains the caller's
                    // context.
                    warmOnMain(
                        context.applicationContext,
                        mapView,
                        regionDbPaths,
                        hints,
                        styleNames,
                        onStyleProgress,
                    )
                }
            }
            Timber.tag(TAG).i("displayWarm END ok elapsedMs=%d", SystemClock.elapsedRealtime() - t0)
        } catch (e: TimeoutCancellationException) {
            throw IllegalStateException("Display warm timed out", e)
        } finally {
            // Runs on success, timeout and any other failure, so the regional DBs never stay
            // registered after the warm ends.
            AmbientWarmTileRegistry.clear(context.applicationContext)
        }
    }

    private suspend fun warmOnMain(
        appContext: Context,
        mapView: MapView,
        regionDbPaths: List<String>,
        hints: AmbientWarmRegionCamera.Hints,
        styleNames: List<String>,
        onStyleProgress: ((styleIndex: Int, total: Int, styleName: String) -> Unit)?,
    ) {
        // Register the regional DBs first, then wait for the map to become ready.
        val map = suspendCancellableCoroutine<GarvevelMap> { cont ->
            AmbientWarmTileRegistry.register(appContext, regionDbPaths) {
                // The map is requested only inside the register callback, so no tile fetch can
                // start before the regional DBs are in place.
                // Asks mapView for its map and hands the result to cont. Each call registers a new
                // callback, so invoking this twice asks the map view twice while resuming the same
                // continuation.
                mapView.getMapAsync { m -> cont.resume(m) }
            }
        }
        var cacheOnlyEnabled = false
        try {
            // Cache-only mode is switched on before the flag is set, so if enable throws, the
            // finally block never calls disable on a mode that was not turned on.
            AmbientWarmCacheOnlyMode.enable(map)
            cacheOnlyEnabled = true
            // A zoom delta of 0 keeps the engine from fetching other zoom levels, so only tiles at
            // the hint zoom are pulled.
            map.setPrefetchZoomDelta(0)
            styleNames.forEachIndexed { index, styleName ->
                onStyleProgress?.invoke(index, styleNames.size, styleName)
                val uri = AmbientStyleCatalog.uriForName(styleName)
                suspendCancellableCoroutine<Unit> { cont ->
                    map.setStyle(Style.Builder().fromUri(uri)) { cont.resume(Unit) }
                }
                map.setCameraPosition(
                    CameraPosition.Builder().target(hints.center).zoom(hints.zoom).build()
                )
                map.triggerRepaint()
                // The setStyle callback and the repaint do not wait for tile fetches to finish, so
                // this fixed pause gives them time before the next style replaces this one.
                delay(SETTLE_MS)
            }
        } finally {
            if (cacheOnlyEnabled) {
                AmbientWarmCacheOnlyMode.disable(map)
            }
        }
    }
}
