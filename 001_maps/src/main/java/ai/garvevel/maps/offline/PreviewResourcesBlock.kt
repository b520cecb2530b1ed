package ai.garvevel.maps.offline

import ai.garvevel.maps.core.MapView

import android.content.Context

/**
 * Ensures the preview style / sprite / glyph resources for [dataSourceId]; throws if that fails.
 */
class PreviewResourcesBlock(
    private val context: Context,
    private val dataSourceId: Int,
) {
    suspend operator fun invoke(mapView: MapView) {
        // getOrThrow turns a failed Result into an exception, so callers see failure as a throw
        // rather than a return value.
        OfflineResourceDownloader.ensurePreviewResources(context, dataSourceId, mapView).getOrThrow()
    }
}
