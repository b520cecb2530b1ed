package ai.garvevel.maps.extension.compose.overlay

import ai.garvevel.maps.geometry.LatLng
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.setValue

/**
 * Position of a marker; a new position recomposes the marker, which moves the map's marker.
 */
class MarkerState(position: LatLng = LatLng(0.0, 0.0)) {
    /**
     * Backed by Compose state, so composables that read position recompose when it changes.
     */
    var position: LatLng by mutableStateOf(position)

    /**
     * Saves [latitude, longitude]; restore reads index 0 then 1, e.g. [1.3, 103.8] gives
     * LatLng(1.3, 103.8).
     */
    companion object {
        /**
         * Saves the position as latitude and longitude.
         */
        val Saver: Saver<MarkerState, List<Double>> = Saver(
            save = { listOf(it.position.latitude, it.position.longitude) },
            restore = { MarkerState(LatLng(it[0], it[1])) }
        )
    }
}
