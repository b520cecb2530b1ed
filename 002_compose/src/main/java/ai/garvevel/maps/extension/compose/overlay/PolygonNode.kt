package ai.garvevel.maps.extension.compose.overlay

import ai.garvevel.maps.annotations.Polygon
import ai.garvevel.maps.core.GarvevelMap
import ai.garvevel.maps.extension.compose.internal.MapNode

/**
 * Node of one polygon on the map; the polygon leaves the map with the node.
 */
internal class PolygonNode(
    private val nbMap: GarvevelMap,
    val polygon: Polygon,
    var onPolygonClick: (Polygon) -> Unit
) : MapNode() {

    /**
     * Removal runs on both paths, so the polygon leaves the map whether its node goes alone or
     * with the whole tree.
     */
    override fun onRemoved() {
        nbMap.removePolygon(polygon)
    }

    override fun onClear() {
        nbMap.removePolygon(polygon)
    }
}
