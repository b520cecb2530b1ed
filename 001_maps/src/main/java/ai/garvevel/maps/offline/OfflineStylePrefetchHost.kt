/*
 * Declares a deprecated contract through which a caller borrows a MapView for the duration of a
 * suspending block.
 */
package ai.garvevel.maps.offline

import ai.garvevel.maps.core.MapView
import android.content.Context

/**
 * Legacy Integration v1 only. Use [OfflineMapResources.warmFromMapView] for Map-first.
 */
@Deprecated(
    message = "Legacy Integration v1 only. Use OfflineMapResources.warmFromMapView for Map-first.",
    replaceWith = ReplaceWith(
        "OfflineMapResources.getInstance(context).warmFromMapView(mapView)",
        imports = ["ai.garvevel.maps.offline.OfflineMapResources"],
    ),
)
interface OfflineStylePrefetchHost {
    /**
     * Suspends until block finishes; how the MapView is obtained and released is left to each
     * implementation.
     */
    suspend fun withPrefetchMapView(context: Context, block: suspend (MapView) -> Unit)
}
