/*
 * Puts one polyline on the map of the enclosing map content and keeps it in step with
 * recomposition. The factory adds it once from the first points, and later compositions swap the
 * click callback and reassign the points. Outside a MapApplier, the factory stops with an error.
 */
package ai.garvevel.maps.extension.compose.overlay

import ai.garvevel.maps.annotations.Polyline
import ai.garvevel.maps.annotations.PolylineOptions
import ai.garvevel.maps.extension.compose.GarveVelMapComposable
import ai.garvevel.maps.extension.compose.internal.MapApplier
import ai.garvevel.maps.geometry.LatLng
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposeNode
import androidx.compose.runtime.currentComposer

/**
 * A composable for a polyline on the map.
 */
@Composable
@GarveVelMapComposable
public fun Polyline(
    points: List<LatLng>,
    onClick: (Polyline) -> Unit = {},
) {
    // This is null when the composable is not inside map content, and the factory then calls
    // error.
    val mapApplier = currentComposer.applier as? MapApplier
    ComposeNode<PolylineNode, MapApplier>(
        factory = {
            val nbMap = mapApplier?.nbMap ?: error("Error adding polyline")
            PolylineNode(nbMap, nbMap.addPolyline(PolylineOptions().addAll(points)), onClick)
        },
        update = {
            update(onClick) {
                // update skips the first composition, because the factory already passed onClick
                // in; it runs later only when the callback differs.
                this.onPolylineClick = it
            }
            set(points) {
                // set runs on the first composition too, and again whenever the points list is not
                // equal to the last one.
                this.polyline.points = it
            }
        },
    )
}
