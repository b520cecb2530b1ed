/*
 * Connects the Compose runtime to a GarvevelMap. The composer drives this applier to insert,
 * remove and move MapNode objects under a RootMapNode, and each node gets lifecycle callbacks so
 * it can manage its own map annotation. Clicks reported by the map are routed back by finding the
 * node whose marker, polyline or polygon matches the clicked object, then invoking that node's
 * handler.
 */
package ai.garvevel.maps.extension.compose.internal

import ai.garvevel.maps.annotations.Marker
import ai.garvevel.maps.annotations.Polygon
import ai.garvevel.maps.annotations.Polyline
import ai.garvevel.maps.core.MapView
import ai.garvevel.maps.core.GarvevelMap
import androidx.compose.runtime.AbstractApplier
import ai.garvevel.maps.extension.compose.overlay.MarkerNode
import ai.garvevel.maps.extension.compose.overlay.PolygonNode
import ai.garvevel.maps.extension.compose.overlay.PolylineNode

internal class MapApplier(
    val nbMap: GarvevelMap,
    val mapView: MapView
) : AbstractApplier<MapNode>(RootMapNode()) {

    init {
        attachClickListeners()
    }

    /**
     * Registered once at construction. Each listener searches only the direct children of current,
     * not deeper descendants. A marker or info-window click returns false when no node or handler
     * matches.
     */
    private fun attachClickListeners() {
        nbMap.setOnMarkerClickListener { marker: Marker ->
            nodeForMarker(
                nodes = current.children,
                marker = marker
            )?.onClick?.invoke(marker) ?: false
        }
        nbMap.setOnPolylineClickListener {polyline: Polyline ->
            nodeForPolyline(
                nodes = current.children,
                polyline = polyline
            )?.onPolylineClick?.invoke(polyline)
        }
        nbMap.setOnInfoWindowClickListener { marker: Marker ->
            nodeForMarker(
                nodes = current.children,
                marker = marker
            )?.onInfoWindowClick?.invoke(marker) ?: false
        }

        nbMap.setOnPolygonClickListener { polygon: Polygon ->
            nodeForPolygon(
                nodes = current.children,
                polygon = polygon
            )?.onPolygonClick?.invoke(polygon)
        }

    }

    /**
     * Each child gets onClear before the list is emptied, so nodes can drop their map objects
     * while they are still reachable.
     */
    override fun onClear() {
        // Clear all children
        root.children.forEach { child ->
            child.onClear()
        }
        // We've cleared out the entries; we shouldn't do the normal remove operations since they assume
        // they're still in the composition.
        root.children.clear()
    }

    /**
     * Nodes are inserted only bottom-up, so top-down insertion is left empty to avoid adding each
     * node twice.
     */
    override fun insertTopDown(index: Int, instance: MapNode) {

    }

    override fun insertBottomUp(index: Int, instance: MapNode) {
        current.children.add(index, instance)
        instance.onAttached()
    }

    /**
     * onRemoved runs for every affected child before the range is dropped; with index 2 and count
     * 3, the nodes at 2, 3 and 4 are notified and then removed.
     */
    override fun remove(index: Int, count: Int) {
        for (i in 0 until count) {
            current.children[index + i].onRemoved()
        }
        current.children.remove(index, count)

    }

    /**
     * Only the list order changes here; no node receives onMoved.
     */
    override fun move(from: Int, to: Int, count: Int) {
        current.children.move(from, to, count)
    }
}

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
    return nodes.find { node ->
        node is PolylineNode && node.polyline == polyline
    } as? PolylineNode
}


internal fun nodeForPolygon(nodes: List<MapNode>, polygon: Polygon): PolygonNode? {
    return nodes.find { node ->
        node is PolygonNode && node.polygon == polygon
    } as? PolygonNode
}
