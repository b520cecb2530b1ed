package ai.garvevel.maps.offline

import ai.garvevel.maps.core.MapView

import android.content.Context

/**
 * Prefetches the styles and sprites of [dataSourceId] through the map engine.
 * Runs on the main dispatcher.
 */
internal suspend fun ensurePreviewStyles(context: Context, mapView: MapView, dataSourceId: Int) {
    // Callers must already be on the main dispatcher; ensurePreviewResources wraps this in
    // withContext(Dispatchers.Main).
    OfflineMapStylePrefetcher.ensureStylesAndSpritesViaEngine(
        context,
        mapView,
        dataSourceId,
    )
}
