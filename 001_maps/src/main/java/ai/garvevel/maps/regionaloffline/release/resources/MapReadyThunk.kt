package ai.garvevel.maps.regionaloffline.release.resources

import ai.garvevel.maps.core.MapView
import ai.garvevel.maps.core.GarvevelMap

import kotlinx.coroutines.CancellableContinuation

// Requests the map and resumes the continuation once it is ready.
internal class MapReadyThunk(
    private val mapView: MapView,
    private val cont: CancellableContinuation<GarvevelMap>
) : () -> Unit {
    /**
     * This only registers the callback, and the continuation resumes later when the map is ready.
     * It should run on the main thread, since it touches the map view.
     */
    override fun invoke() {
        mapView.getMapAsync(OnMapReadyForWarm(cont))
    }
}
