/*
 * Holds the map's loaded, click and long-click callbacks in Compose state, so readers observing
 * them during composition see replacements, and each starts as its default object.
 */
package ai.garvevel.maps.extension.compose.model

import ai.garvevel.maps.core.Style
import ai.garvevel.maps.geometry.LatLng

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class MapClickListeners {
    var onMapLoaded: (nbMap: Style) -> Unit by mutableStateOf(DefaultOnMapLoaded)
    var onMapClick: (LatLng) -> Boolean by mutableStateOf(DefaultOnMapClick)
    var onMapLongClick: (LatLng) -> Boolean by mutableStateOf(DefaultOnMapLongClick)
}
