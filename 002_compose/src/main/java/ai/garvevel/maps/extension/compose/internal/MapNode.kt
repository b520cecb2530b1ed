package ai.garvevel.maps.extension.compose.internal

/**
 * Base node of the map composition tree; every lifecycle hook defaults to doing nothing.
 */
internal abstract class MapNode {

    val children = mutableListOf<MapNode>()

    open fun onAttached() {
        // Optional.
    }

    open fun onMoved(from: Int, to: Int) {
        // Optional callback. Implementers can safely ignore this.
    }

    open fun onRemoved() {
        // Optional.
    }

    open fun onClear() {
        // Optional
    }
}
