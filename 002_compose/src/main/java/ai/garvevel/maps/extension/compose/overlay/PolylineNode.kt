package ai.garvevel.maps.extension.compose.overlay

import ai.garvevel.maps.annotations.Polyline
import ai.garvevel.maps.core.GarvevelMap
import ai.garvevel.maps.extension.compose.internal.MapNode

/**
 * Node of one polyline on the map; the polyline leaves the map with the node.
 */
internal class PolylineNode(
    private val nbMap: GarvevelMap,
    val polyline: Polyline,
    var onPolylineClick: (Polyline) -> Unit
) : MapNode() {

    /**
     * Removal runs on both paths, so the polyline leaves the map whether its node goes alone or
     * with the whole tree.
     */
    override fun onRemoved() {
        nbMap.removePolyline(polyline)
    }

    override fun onClear() {
        nbMap.removePolyline(polyline)
    }
}
