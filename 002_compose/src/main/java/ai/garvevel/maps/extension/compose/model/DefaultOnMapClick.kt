/*
 * Default click handler that ignores the tapped point and always returns true.
 */
package ai.garvevel.maps.extension.compose.model

import ai.garvevel.maps.geometry.LatLng

internal object DefaultOnMapClick : (LatLng) -> Boolean {
    override fun invoke(latLng: LatLng): Boolean {
        return true
    }
}
