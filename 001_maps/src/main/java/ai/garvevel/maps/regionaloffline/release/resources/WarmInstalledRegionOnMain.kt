package ai.garvevel.maps.regionaloffline.release.resources

import ai.garvevel.maps.core.MapView
import ai.garvevel.maps.regionaloffline.release.internal.RegionCameraBounds

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Suspends until the glyph warm-up finishes. Progress reports come from the warmer, which receives
 * the application context, so no Activity context is passed on.
 */
internal suspend fun warmInstalledRegionOnMain(
    context: Context,
    mapView: MapView,
    dataSourceId: Int,
    regionDbPaths: List<String>,
    hints: RegionCameraBounds.Hints,
    styleNames: List<String>,
    onStyleProgress: (completedStyles: Int, totalStyles: Int, styleName: String) -> Unit
) {
    // Main.immediate skips the re-dispatch when the caller is already on the main thread. The map
    // view must be touched on that thread.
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
