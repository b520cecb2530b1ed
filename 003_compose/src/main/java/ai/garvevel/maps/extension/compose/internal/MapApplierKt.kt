@file:JvmName("MapApplierKt")

package ai.garvevel.maps.extension.compose.internal

import ai.garvevel.maps.annotations.Marker
import ai.garvevel.maps.annotations.Polygon
import ai.garvevel.maps.annotations.Polyline
import ai.garvevel.maps.extension.compose.overlay.MarkerNode
import ai.garvevel.maps.extension.compose.overlay.PolygonNode
import ai.garvevel.maps.extension.compose.overlay.PolylineNode

// TODO: Find best way to compare annotations, currently assume comparying title and snippet is enough
internal fun nodeForMarker(nodes: List<MapNode>, marker: Marker): MarkerNode? {
    // Markers match on title and snippet only, so two markers sharing both resolve to the first
    // node in list order; null equals null.
    return nodes.firstOrNull { node ->
        node is MarkerNode &&
                node.marker.title == marker.title &&
                node.marker.snippet == marker.snippet
    } as? MarkerNode
}

/**
 * Polylines match by equality with the node's polyline; the first match wins.
 */
internal fun nodeForPolyline(nodes: List<MapNode>, polyline: Polyline): PolylineNode? {
    return nodes.firstOrNull { node ->
        node is PolylineNode && node.polyline == polyline
    } as? PolylineNode
}

/**
 * Polygons match the same way as polylines, by equality, first match wins.
 */
internal fun nodeForPolygon(nodes: List<MapNode>, polygon: Polygon): PolygonNode? {
    return nodes.firstOrNull { node ->
        node is PolygonNode && node.polygon == polygon
    } as? PolygonNode
}
