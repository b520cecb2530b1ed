@file:JvmName("MapApplierKt")

package ai.garvevel.maps.extension.compose.internal

import ai.garvevel.maps.annotations.Marker
import ai.garvevel.maps.annotations.Polygon
import ai.garvevel.maps.annotations.Polyline
import ai.garvevel.maps.extension.compose.overlay.MarkerNode
import ai.garvevel.maps.extension.compose.overlay.PolygonNode
import ai.garvevel.maps.extension.compose.overlay.PolylineNode

/**
 * Utility functions to find node by clicked annotation object.
 * */

internal fun nodeForMarker(nodes: List<MapNode>, marker: Marker): MarkerNode? {
    // Markers are matched by title and snippet rather than identity, so two markers sharing both
    // resolve to the first node in the list.
    return nodes.find { node ->
        node is MarkerNode &&
                node.marker.title == marker.title &&
                node.marker.snippet == marker.snippet
    } as? MarkerNode
}

internal fun nodeForPolyline(nodes: List<MapNode>, polyline: Polyline): PolylineNode? {
    // Polylines and polygons are matched with ==, and the first matching node wins.
    return nodes.find { node ->
        node is PolylineNode && node.polyline == polyline
    } as? PolylineNode
}


internal fun nodeForPolygon(nodes: List<MapNode>, polygon: Polygon): PolygonNode? {
    return nodes.find { node ->
        node is PolygonNode && node.polygon == polygon
    } as? PolygonNode
}
