package ai.garvevel.maps.regionaloffline.ambient.seeder.warm

import ai.garvevel.maps.core.MapView
import ai.garvevel.maps.core.GarvevelMap
import kotlinx.coroutines.CancellableContinuation

/** Asks [mapView] for its map and hands the result to [cont] through [MapReadyCallback]. */
internal class MapReadyRequest(
  private val mapView: MapView,
  private val cont: CancellableContinuation<GarvevelMap>,
) : () -> Unit {
  /**
   * Each call registers a new MapReadyCallback, so invoking this twice asks the map view twice
   * while resuming the same continuation.
   */
  override fun invoke() = mapView.getMapAsync(MapReadyCallback(cont))
}
