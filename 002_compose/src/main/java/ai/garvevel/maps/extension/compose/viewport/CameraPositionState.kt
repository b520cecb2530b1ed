package ai.garvevel.maps.extension.compose.viewport

import ai.garvevel.maps.camera.CameraPosition
import ai.garvevel.maps.core.GarvevelMap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The camera of the map it is bound to: its position, and whether the camera is moving.
 */
class CameraPositionState(private var initialPosition: CameraPosition? = null) {

    /**
     * Until bound to a map, holds the given start position, or else a position from an empty
     * builder.
     */
    var position: CameraPosition by mutableStateOf(initialPosition ?: CameraPosition.Builder().build())
        private set

    var isMoving: Boolean by mutableStateOf(false)
        internal set

    /**
     * Bound to a map, a position given to the constructor is where the map's camera starts; then
     * the state follows the map's camera. Unbound, it keeps its last position.
     */
    internal fun setMap(map: GarvevelMap?) {
        // Unbinding changes nothing, so the last position stays readable.
        if (map == null) return
        initialPosition?.let { map.cameraPosition = it }
        // Cleared after its first use, so binding again does not move the camera back to the
        // start.
        initialPosition = null
        position = map.cameraPosition
    }

    /**
     * Position has a private setter; this is how camera updates reach the state besides setMap.
     */
    internal fun setRawPosition(position: CameraPosition) {
        this.position = position
    }
}
