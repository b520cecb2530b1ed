/*
 * Pairs a MapView with an optional GarvevelMap and keeps at most one fail-loading listener
 * registered on that view at a time.
 */
package ai.garvevel.maps.regionaloffline.client

import ai.garvevel.maps.core.MapView
import ai.garvevel.maps.core.GarvevelMap

internal data class BoundPreview(
    val mapView: MapView,
    var map: GarvevelMap? = null,
) {
    private var mapFailListener: MapView.OnDidFailLoadingMapListener? = null

    fun setMapFailListener(listener: MapView.OnDidFailLoadingMapListener?) {
        // Unregisters the previous listener first, so passing null simply clears it.
        clearMapFailListener()
        if (listener != null) {
            mapFailListener = listener
            mapView.addOnDidFailLoadingMapListener(listener)
        }
    }

    fun clearMapFailListener() {
        mapFailListener?.let { listener ->
            mapView.removeOnDidFailLoadingMapListener(listener)
        }
        mapFailListener = null
    }
}
