/*
 * Implements the deprecated prefetch host as a singleton that forwards to
 * EngineHeadlessGlSession.withMapView, handing the session's MapView unchanged to the caller's
 * block.
 */
package ai.garvevel.maps.offline.internal

import ai.garvevel.maps.core.MapView
import ai.garvevel.maps.offline.EngineHeadlessGlSession
import ai.garvevel.maps.offline.OfflineStylePrefetchHost
import android.content.Context

internal object OfflineInternalStylePrefetchHost : OfflineStylePrefetchHost {

    override suspend fun withPrefetchMapView(context: Context, block: suspend (MapView) -> Unit) {
        EngineHeadlessGlSession.withMapView(context) { mapView ->
            block(mapView)
        }
    }
}
