package ai.garvevel.maps.extension.compose.overlay

import ai.garvevel.maps.annotations.Icon
import ai.garvevel.maps.annotations.Marker
import ai.garvevel.maps.annotations.MarkerOptions
import ai.garvevel.maps.extension.compose.GarveVelMapComposable
import ai.garvevel.maps.extension.compose.internal.MapApplier
import ai.garvevel.maps.geometry.LatLng
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposeNode
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.rememberCompositionContext
import androidx.compose.runtime.saveable.rememberSaveable

/**
 * Allows different sources to populate a [MarkerState].
 *
 */
@Composable
@GarveVelMapComposable
public fun rememberMarkerState(
    key: String? = null,
    position: LatLng = LatLng(0.0, 0.0)
): MarkerState {
    // The saver keeps the position across configuration changes; a non-null key keys the saved
    // value by that string.
    return rememberSaveable(key = key, saver = MarkerState.Saver) {
        MarkerState(position)
    }
}

/**
 * A composable for a marker on the map without a custom info window.
 */
@Composable
@GarveVelMapComposable
public fun Marker(
    state: MarkerState = rememberMarkerState(),
    icon: Icon? = null,
    title: String? = null,
    snippet: String? = null,
    onClick: (Marker) -> Boolean = { false },
    onInfoWindowClick: (Marker) -> Boolean = { false },
) {
    MarkerImpl(
        state = state,
        icon = icon,
        title = title,
        snippet = snippet,
        onClick = onClick,
        onInfoWindowClick = onInfoWindowClick,
    )
}

/**
 * A composable for a marker on the map with a custom info window.
 *
 * @param state The [MarkerState] object to control the marker's state
 * @param icon The icon of the marker. If null, the icon will be a default marker.
 * @param title The title of the marker, shown in an info window when tapped.
 * @param snippet The snippet of the marker, shown in an info window when tapped along with
 * [title].
 * @param onClick A lambda called when the marker is clicked.
 * @param onInfoWindowClick A lambda invoked when a marker's info window (if shown) is clicked.
 * @param content The composable content of the marker's info window.
 */
@Composable
@GarveVelMapComposable
public fun MarkerInfoWindow(
    state: MarkerState = rememberMarkerState(),
    icon: Icon? = null,
    title: String? = null,
    snippet: String? = null,
    onClick: (Marker) -> Boolean = { false },
    onInfoWindowClick: (Marker) -> Boolean = { false },
    content: @Composable ((Marker) -> Unit)? = null,
) {
    MarkerImpl(
        state = state,
        icon = icon,
        title = title,
        snippet = snippet,
        onClick = onClick,
        onInfoWindowClick = onInfoWindowClick,
        infoWindow = content,
    )
}

@Composable
@GarveVelMapComposable
private fun MarkerImpl(
    state: MarkerState = rememberMarkerState(),
    icon: Icon? = null,
    title: String? = null,
    snippet: String? = null,
    onClick: (Marker) -> Boolean = { false },
    onInfoWindowClick: (Marker) -> Boolean = { false },
    infoWindow: @Composable ((Marker) -> Unit)? = null,
    infoContent: @Composable ((Marker) -> Unit)? = null,
) {
    // The cast yields null outside a map's composition; the factory then finds no map and fails
    // below.
    val mapApplier = currentComposer.applier as? MapApplier
    // The parent composition context is kept so an info window composed later can see the caller's
    // composition locals.
    val compositionContext = rememberCompositionContext()
    // Options are read only once, when the node is created; later changes reach the existing
    // marker through the update block, not by rebuilding it.
    ComposeNode<MarkerNode, MapApplier>(
        factory = {
            // The map is looked up only when the node is created
            val nbMap = mapApplier?.nbMap
            val markerOptions = MarkerOptions().apply {
                icon(icon)
                position(state.position)
                snippet(snippet)
                title(title)
            }

            val marker = nbMap?.addMarker(markerOptions)
            if (marker != null) {
                MarkerNode(
                    nbMap = nbMap!!,
                    compositionContext = compositionContext,
                    marker = marker,
                    markerState = state,
                    onClick = onClick,
                    onInfoWindowClick = onInfoWindowClick,
                    infoWindow = infoWindow,
                    infoContent = infoContent
                )
            } else {
                // Failing here aborts composition rather than leaving a node with no marker, so
                // every MarkerNode always holds a live marker; this also fires when the applier is
                // not a MapApplier.
                error("Error adding marker")
            }
        },
        update = {
            update(onClick) {
                this.onClick = it
            }
            update(onInfoWindowClick) {
                this.onInfoWindowClick = it
            }
            update(infoContent) {
                this.infoContent = it
            }
            update(infoWindow) {
                this.infoWindow = it
            }
            set(icon) {
                this.icon = it
            }
            set(state.position) {
                this.position = it
            }
            set(snippet) {
                this.snippet = it
            }
            set(title) {
                this.title = it
            }
        },
    )


}
