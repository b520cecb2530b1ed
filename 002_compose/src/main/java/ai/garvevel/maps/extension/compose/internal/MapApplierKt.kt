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
    // The engine hands back the marker object that addMarker returned, so the node is found by
    // identity.
    return nodes.find { node ->
        node is MarkerNode && node.marker === marker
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
