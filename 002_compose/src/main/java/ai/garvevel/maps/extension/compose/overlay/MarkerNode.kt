/*
 * Ties one map marker to a node in the Compose tree. The icon, position, snippet and title
 * properties read and write the marker itself, so the node keeps no copy of them. Both onRemoved
 * and onClear take the marker off the map. The click and info-window callbacks and composables are
 * vars, so they can be replaced while the same marker stays on the map.
 */
package ai.garvevel.maps.extension.compose.overlay

import ai.garvevel.maps.annotations.Icon
import ai.garvevel.maps.annotations.Marker
import ai.garvevel.maps.core.GarvevelMap
import ai.garvevel.maps.extension.compose.internal.MapNode
import ai.garvevel.maps.geometry.LatLng
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext

/**
 * Node of one marker on the map: icon, position, snippet and title write through to the map's
 * marker, and the marker leaves the map with the node.
 */
internal class MarkerNode(
    private val nbMap: GarvevelMap,
    val compositionContext: CompositionContext,
    val marker: Marker,
    val markerState: MarkerState,
    var onClick: (Marker) -> Boolean,
    var onInfoWindowClick: (Marker) -> Boolean,
    var infoWindow: (@Composable (Marker) -> Unit)?,
    var infoContent: (@Composable (Marker) -> Unit)?
) : MapNode() {

    /**
     * Each of these four properties reads and writes through to the marker, so a change reaches
     * the map at once.
     */
    var icon: Icon?
        get() = marker.icon
        set(value) {
            marker.icon = value
        }

    var position: LatLng
        get() = marker.position
        set(value) {
            marker.position = value
        }

    var snippet: String?
        get() = marker.snippet
        set(value) {
            marker.snippet = value
        }

    var title: String?
        get() = marker.title
        set(value) {
            marker.title = value
        }

    /**
     * Whether the node is removed alone or the whole tree is cleared, the marker leaves the map.
     */
    override fun onRemoved() {
        nbMap.removeMarker(marker)
    }

    override fun onClear() {
        nbMap.removeMarker(marker)
    }
}
