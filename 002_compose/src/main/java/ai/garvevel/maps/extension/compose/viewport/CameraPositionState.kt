package ai.garvevel.maps.extension.compose.viewport

import ai.garvevel.maps.camera.CameraPosition
import ai.garvevel.maps.core.GarvevelMap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The camera of the map it is bound to: its position, and whether the camera is moving.
 */
class CameraPositionState(position: CameraPosition = CameraPosition.Builder().build()) {

    var position: CameraPosition by mutableStateOf(position)
        private set

    var isMoving: Boolean by mutableStateOf(false)
        internal set

    /**
     * Bound to a map, the state starts from that map's camera; unbound, it keeps its last position.
     */
    internal fun setMap(map: GarvevelMap?) {
        if (map != null) position = map.cameraPosition
    }

    internal fun setRawPosition(position: CameraPosition) {
        this.position = position
    }
}
