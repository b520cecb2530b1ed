package ai.garvevel.maps.extension.compose.internal

import ai.garvevel.maps.core.MapView
import ai.garvevel.maps.core.GarvevelMap

import androidx.compose.runtime.AbstractApplier

/**
 * An implementation of [AbstractApplier] that keeps track of [MapNode]s.
 */
class MapApplier(val nbMap: GarvevelMap, val mapView: MapView) :
    AbstractApplier<MapNode>(RootMapNode) {
    init {
        attachClickListeners()
    }

    private fun attachClickListeners() {
        // Listeners search only the current node's direct children, so they find nodes inserted at
        // that level.
        nbMap.setOnMarkerClickListener { marker ->
            nodeForMarker(current.children, marker)?.onMarkerClick?.invoke(marker) ?: false
        }

        nbMap.setOnPolylineClickListener { polyline ->
            nodeForPolyline(current.children, polyline)?.onPolylineClick?.invoke(polyline)
        }

        nbMap.setOnInfoWindowClickListener { marker ->
            nodeForMarker(current.children, marker)?.onInfoWindowClick?.invoke(marker) ?: false
        }

        nbMap.setOnPolygonClickListener { polygon ->
            nodeForPolygon(current.children, polygon)?.onPolygonClick?.invoke(polygon)
        }
    }

    /**
     * Each child runs its own clear hook before the list is emptied.
     */
    override fun onClear() {
        root.children.forEach { it.onClear() }
        root.children.clear()
    }

    /**
     * Nodes are added bottom-up, and onAttached runs only after the node is in the list.
     */
    override fun insertBottomUp(index: Int, instance: MapNode) {
        current.children.add(index, instance)
        instance.onAttached()
    }

    override fun insertTopDown(index: Int, instance: MapNode) {
        // Ignored; nodes are inserted bottom-up.
    }

    override fun move(from: Int, to: Int, count: Int) {
        current.children.move(from, to, count)
    }

    /**
     * onRemoved runs for every node in the range while it is still in the list, before the batch
     * is removed.
     */
    override fun remove(index: Int, count: Int) {
        for (i in 0 until count) {
            current.children[index + i].onRemoved()
        }
        current.children.remove(index, count)
    }
}
