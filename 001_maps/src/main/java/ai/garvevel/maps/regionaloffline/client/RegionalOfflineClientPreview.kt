/*
 * Opens a cache-only offline map preview over a list of tile database paths, and tears it down
 * again. bind runs its checks synchronously (a non-empty path list, a usable style name) and
 * returns a BoundPreview. The remaining work runs in three nested callbacks: tile registration,
 * then map ready, then style loaded. Each callback first asks isStale and, if it returns true,
 * stops without calling onReady or onError. The BoundPreview's map is set only in the map-ready
 * callback, so unbind disables cache-only mode only for binds that reached that step.
 */
package ai.garvevel.maps.regionaloffline.client

import ai.garvevel.maps.core.MapView
import ai.garvevel.maps.core.GarvevelMap
import ai.garvevel.maps.core.Style
import ai.garvevel.maps.offline.OfflineMapStylePrefetcher
import ai.garvevel.maps.offline.OfflinePreviewStyleCatalog
import ai.garvevel.maps.offline.OfflineResourceDiagnostics
import ai.garvevel.maps.regionaloffline.RegionalOfflineDbCamera
import ai.garvevel.maps.regionaloffline.RegionalOfflineManager
import ai.garvevel.maps.regionaloffline.RegionalOfflineNetwork
import ai.garvevel.maps.regionaloffline.RegionalOfflineTileRuntime
import ai.garvevel.maps.camera.CameraPosition

import android.content.Context

import timber.log.Timber

/**
 * Map preview orchestration.
 *
 * **Typical bind** ([bind]):
 * 1. Reject empty [paths] and resolve a preview style
 * 2. Register tile paths on [RegionalOfflineTileRuntime]
 * 3. [MapView.getMapAsync] → [RegionalOfflineManager.enableCacheOnlyPreview]
 * 4. Style via [Style.Builder.fromUri] ([OfflinePreviewStyleCatalog])
 * 5. Camera via [RegionalOfflineDbCamera]
 * 6. Callbacks [onReady] / [onError]; optional stale guard via [bindGeneration] + [isStale]
 *
 * **Unbind** ([unbind]): [RegionalOfflineManager.disableCacheOnlyPreview] + [RegionalOfflineManager.clearPreviewTilePaths].
 *
 * Re-bind on refresh: call [unbind] with the previous [BoundPreview], then [bind] again.
 *
 * @see RegionalOfflineManager.enableCacheOnlyPreview
 * @see RegionalOfflineManager.disableCacheOnlyPreview
 * @see RegionalOfflineManager.manifestDbPathsForRegion
 * @see OfflinePreviewStyleCatalog
 * @see RegionalOfflineTileRuntime
 */
object RegionalOfflineClientPreview {

    /**
     * Shared with RegionalOfflineColdStart, so logs from both objects can be filtered under one
     * tag.
     */
    private const val TAG = "RegionalOfflineClient"

    /**
     * Open offline cache-only preview on [mapView] for installed region [paths].
     *
     * @param paths Tile `*.db` paths.
     * @param bindGeneration Generation number included in stale-callback log messages.
     * @param isStale Return `true` to ignore tile/map/style callbacks after a newer bind started.
     */
    fun bind(
        manager: RegionalOfflineManager,
        mapView: MapView,
        paths: List<String>,
        focusRegionId: Int? = null,
        bindGeneration: Int = 0,
        isStale: () -> Boolean = { false },
        onReady: (GarvevelMap) -> Unit,
        onError: ((OfflineRegionError) -> Unit)?,
    ): BoundPreview {
        val appContext = mapView.context.applicationContext
        if (paths.isEmpty()) {
            val error = OfflineRegionError.NoInstalledRegions()
            Timber.tag(TAG).e("bindPreview failed: no installed tile dbs")
            onError?.invoke(error)
            // onError has already fired synchronously. Nothing has been wired up yet, so the
            // returned BoundPreview holds only the view and can still be passed to unbind.
            return BoundPreview(mapView)
        }

        // Used only in log lines; for example, focusRegionId 7 gives "allInstalled focus=7", and
        // null gives "allInstalled".
        val scopeLabel = focusRegionId?.let { "allInstalled focus=$it" } ?: "allInstalled"
        Timber.tag(TAG).i("bindPreview paths scope=%s count=%d", scopeLabel, paths.size)
        paths.forEachIndexed { index, path ->
            Timber.tag(TAG).i("bindPreview tileDb[%d]=%s", index, path)
        }

        val dataSourceId = manager.config.dataSourceId
        // This value feeds only the audit and log lines; resolvePreviewStyleName reads
        // connectivity again on its own.
        val online = RegionalOfflineNetwork.hasInternet(appContext)
        OfflineResourceDiagnostics.logAudit(
            appContext,
            dataSourceId,
            "bindPreview scope=$scopeLabel online=$online",
            paths,
        )

        val styleName = resolvePreviewStyleName(appContext, dataSourceId)
        // Null means the device is offline and no catalog style is cached for this data source, so
        // no tile paths are registered.
        if (styleName == null) {
            val error = OfflineRegionError.StyleNotCached()
            Timber.tag(TAG).e(
                "bindPreview failed: no cached styles offline=%s ds=%d",
                !online,
                dataSourceId,
            )
            onError?.invoke(error)
            return BoundPreview(mapView)
        }
        Timber.tag(TAG).d(
            "bindPreview style resolved online=%s name=%s",
            online,
            styleName,
        )

        // Created before the callbacks so they can store the map and the fail listener on the same
        // instance the caller receives.
        val bound = BoundPreview(mapView)
        RegionalOfflineTileRuntime.register(appContext, paths) {
            // A stale step returns quietly, leaving the map untouched for the newer bind; the same
            // check repeats after map and style load.
            if (isStale()) {
                Timber.tag(TAG).w(
                    "bindPreview stale after tile register scope=%s gen=%d",
                    scopeLabel,
                    bindGeneration,
                )
                return@register
            }
            mapView.getMapAsync { map ->
                if (isStale()) {
                    Timber.tag(TAG).w(
                        "bindPreview stale onMapAsync scope=%s gen=%d",
                        scopeLabel,
                        bindGeneration,
                    )
                    return@getMapAsync
                }
                // Stored before style loading, so unbind can disable cache-only mode even if the
                // style never finishes loading.
                bound.map = map
                // The listener only logs; a map load failure does not reach onError.
                attachMapFailListener(mapView, bound, scopeLabel, styleName)
                manager.enableCacheOnlyPreview(map)

                val uri = OfflinePreviewStyleCatalog.uriForName(styleName)
                Timber.tag(TAG).i(
                    "bindPreview scope=%s style=%s uri=%s dbCount=%d cacheOnly=true gen=%d",
                    scopeLabel,
                    styleName,
                    uri,
                    paths.size,
                    bindGeneration,
                )
                map.setStyle(Style.Builder().fromUri(uri)) {
                    if (isStale()) {
                        Timber.tag(TAG).w(
                            "bindPreview stale onStyleLoaded scope=%s gen=%d",
                            scopeLabel,
                            bindGeneration,
                        )
                        return@setStyle
                    }
                    // The camera is positioned after the style has loaded and before onReady, so
                    // onReady receives an already framed map.
                    applyCamera(manager, map, paths, focusRegionId)
                    Timber.tag(TAG).i(
                        "bindPreview ready scope=%s style=%s gen=%d",
                        scopeLabel,
                        styleName,
                        bindGeneration,
                    )
                    onReady(map)
                }
            }
        }
        // The map may still be unset when this returns; it is filled in only inside the
        // getMapAsync callback.
        return bound
    }

    /** Frame an already-resolved [regionId] on the active [map]. */
    fun focusRegion(
        manager: RegionalOfflineManager,
        map: GarvevelMap,
        regionId: Int,
    ): Boolean {
        val regionPaths = manager.manifestDbPathsForRegion(regionId)
        // Returns false without moving the camera when the manifest lists no databases for the
        // region.
        if (regionPaths.isEmpty()) {
            Timber.tag(TAG).w("focusPreviewRegion: no paths region=%d", regionId)
            return false
        }
        RegionalOfflineDbCamera.focusCameraOnRegion(map, regionPaths)
        return true
    }

    /**
     * Tear down preview wiring: disable cache-only on [BoundPreview.map] and clear the runtime path list.
     *
     * @param manager Same instance passed to [bind].
     * @param bound Result of the last successful or partial [bind]; may be a view-only placeholder.
     */
    fun unbind(manager: RegionalOfflineManager, bound: BoundPreview?) {
        // A null bound skips listener cleanup, but the preview tile paths below are still cleared.
        if (bound != null) {
            Timber.tag(TAG).i("unbindPreview clear tile paths")
            bound.clearMapFailListener()
        }
        // Runs only when bind reached the map-ready step and stored a map.
        bound?.map?.let(manager::disableCacheOnlyPreview)
        manager.clearPreviewTilePaths()
    }

    private fun attachMapFailListener(
        mapView: MapView,
        bound: BoundPreview,
        scopeLabel: String,
        styleName: String,
    ) {
        // Clears any earlier listener held by this BoundPreview before installing the new one, so
        // at most one is attached through it.
        bound.clearMapFailListener()
        val listener = MapView.OnDidFailLoadingMapListener { error ->
            Timber.tag(TAG).e(
                "bindPreview map load failed scope=%s style=%s error=%s",
                scopeLabel,
                styleName,
                error,
            )
        }
        bound.setMapFailListener(listener)
    }

    private fun resolvePreviewStyleName(
        context: android.content.Context,
        dataSourceId: Int,
    ): String? {
        val online = RegionalOfflineNetwork.hasInternet(context)
        // Online, the first catalog style is chosen without checking the cache.
        if (online) {
            return OfflinePreviewStyleCatalog.styleNames.first()
        }
        // Offline, the data source must first be marked cached as a whole; otherwise there is no
        // style.
        if (!OfflineMapStylePrefetcher.isMarkedCached(context, dataSourceId)) {
            Timber.tag(TAG).w(
                "bindPreview style gate: isMarkedCached=false ds=%d",
                dataSourceId,
            )
            return null
        }
        // Keeps catalog order; with catalog [A, B, C] and only B and C cached, B is chosen.
        val fromPerStyle = OfflinePreviewStyleCatalog.styleNames.filter { styleName ->
            OfflineMapStylePrefetcher.isStyleCached(context, styleName, dataSourceId)
        }
        // An empty list is only logged here; firstOrNull then returns null, and bind reports this
        // as StyleNotCached.
        if (fromPerStyle.isEmpty()) {
            Timber.tag(TAG).w(
                "bindPreview style gate: no per-style cache hit ds=%d",
                dataSourceId,
            )
        }
        return fromPerStyle.firstOrNull()
    }

    private fun applyCamera(
        manager: RegionalOfflineManager,
        map: GarvevelMap,
        allPaths: List<String>,
        focusRegionId: Int?,
    ) {
        // With a focus region, hints come from that region's own databases and fall back to the
        // union of all paths. Without one, the union is tried first and then the single-set hints
        // over all paths.
        val hints = when {
            focusRegionId != null -> {
                val regionPaths = manager.manifestDbPathsForRegion(focusRegionId)
                RegionalOfflineDbCamera.cameraHintsFromRegionalDbPaths(regionPaths)
                    ?: RegionalOfflineDbCamera.cameraHintsUnionFromRegionalDbPaths(allPaths)
            }
            else -> {
                RegionalOfflineDbCamera.cameraHintsUnionFromRegionalDbPaths(allPaths)
                    ?: RegionalOfflineDbCamera.cameraHintsFromRegionalDbPaths(allPaths)
            }
        }
        // With no hints the camera stays where it was; bind still calls onReady afterwards.
        if (hints == null) {
            Timber.tag(TAG).w(
                "bindPreview camera: no hints from %d db paths",
                allPaths.size,
            )
            return
        }
        map.cameraPosition = CameraPosition.Builder()
            .target(hints.center)
            .zoom(hints.zoom)
            .build()
        // Requests a redraw so the new position is rendered.
        map.triggerRepaint()

        // Reads back the applied camera for logging; a null target falls back to the hint center
        // in the log only.
        val pos = map.cameraPosition
        val lat = pos.target?.latitude ?: hints.center.latitude
        val lng = pos.target?.longitude ?: hints.center.longitude
        Timber.tag(TAG).i(
            "bindPreview camera center=(%.5f, %.5f) zoom=%.2f bearing=%.1f tilt=%.1f focus=%s",
            lat,
            lng,
            pos.zoom,
            pos.bearing,
            pos.tilt,
            focusRegionId?.toString() ?: "union",
        )
    }
}
