/*
 * Pairs a map view with the map that asynchronous binding fills in later.
 */
package ai.garvevel.maps.regionaloffline.release.preview

import ai.garvevel.maps.core.MapView
import ai.garvevel.maps.core.GarvevelMap

data class BoundPreviewSession(
    val mapView: MapView,
    var map: GarvevelMap? = null
)
