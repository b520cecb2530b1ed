/*
 * Binds a regional offline session's tile databases to a map view for preview, and removes that
 * binding. bind returns a BoundPreviewSession at once, then registers the paths, waits for the map
 * and asks PreviewStyleResolver whether the host's loaded style is cached for offline use. Only on
 * Ready does it switch the map to cache-only mode and call onReady. unbind turns cache-only mode
 * off on whatever map bind recorded and clears the session's preview paths.
 */
package ai.garvevel.maps.regionaloffline.release.preview

import ai.garvevel.maps.core.MapView
import ai.garvevel.maps.core.GarvevelMap
import ai.garvevel.maps.regionaloffline.release.client.OfflineRegionError
import ai.garvevel.maps.regionaloffline.release.internal.RegionalOfflineSession
import ai.garvevel.maps.regionaloffline.release.resources.PreviewAmbientAudit

import timber.log.Timber

internal object PreviewSessionBinder {

    private const val TAG = "RegionalOfflineRelease"

    fun bind(
        session: RegionalOfflineSession,
        mapView: MapView,
        paths: List<String>,
        bindGeneration: Int,
        isStale: () -> Boolean,
        onReady: (GarvevelMap) -> Unit,
        onError: ((OfflineRegionError) -> Unit)?
    ): BoundPreviewSession {
        // With no paths nothing is registered, and the returned session's map stays null, so
        // unbind will only clear the session's paths.
        if (paths.isEmpty()) {
            onError?.invoke(OfflineRegionError.NoInstalledRegions())
            return BoundPreviewSession(mapView)
        }
        val dataSourceId = session.dataSourceId
        val bound = BoundPreviewSession(mapView)
        TileDatabaseRegistry.register(mapView.context.applicationContext, paths) {
            // Staleness is checked after registration and again in the map callback, because a
            // newer bind may start while either asynchronous step is pending; a stale bind calls
            // neither callback.
            if (isStale()) return@register
            mapView.getMapAsync { map ->
                if (isStale()) return@getMapAsync
                // The map is recorded before the style check, so unbind can still reach it when
                // the style is not ready.
                bound.map = map
                when (val styleResult = PreviewStyleResolver.resolve(mapView.context, map, dataSourceId)) {
                    is PreviewStyleResolver.Outcome.AmbientNotReady -> {
                        PreviewAmbientAudit.log(mapView.context, dataSourceId, "bindPreview ambientNotReady ${styleResult.message}", paths)
                        onError?.invoke(
                            OfflineRegionError.StyleNotCached(
                                OfflineRegionError.StyleNotReadyReason.AMBIENT,
                                styleResult.message
                            )
                        )
                    }
                    is PreviewStyleResolver.Outcome.Ready -> {
                        val styleName = styleResult.styleName
                        CacheOnlyPreviewMode.enable(map)
                        PreviewAmbientAudit.log(
                            mapView.context,
                            dataSourceId,
                            "bindPreview ready style=$styleName dbCount=${paths.size} gen=$bindGeneration (host setStyle)",
                            paths
                        )
                        Timber.tag(TAG).i(
                            "bindPreview ready style=%s dbCount=%d gen=%d (host setStyle, camera unchanged)",
                            styleName,
                            paths.size,
                            bindGeneration
                        )
                        onReady(map)
                    }
                }
            }
        }
        // This returns before the callbacks run, so map is usually still null here.
        return bound
    }

    fun unbind(session: RegionalOfflineSession, bound: BoundPreviewSession?) {
        bound?.map?.let { CacheOnlyPreviewMode.disable(it) }
        session.clearPreviewTilePaths()
    }
}
