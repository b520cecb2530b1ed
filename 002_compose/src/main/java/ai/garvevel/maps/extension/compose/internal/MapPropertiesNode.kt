/*
 * Bridges a GarvevelMap to Compose-side state. It keeps one CameraPositionState bound to the map
 * and copies the map's camera position into it on every camera event. It also forwards style-load,
 * click and long-click events to the current MapClickListeners. The state is bound at
 * construction, the camera listeners are registered in onAttached, and both onRemoved and onClear
 * unregister them and unbind the state.
 */
package ai.garvevel.maps.extension.compose.internal

import ai.garvevel.maps.core.GarvevelMap
import ai.garvevel.maps.extension.compose.model.MapClickListeners
import ai.garvevel.maps.extension.compose.settings.LocationComponentSettings
import ai.garvevel.maps.extension.compose.viewport.CameraPositionState
import android.content.Context
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

internal class MapPropertiesNode(
    val context: Context,
    val nbMap: GarvevelMap,
    clickListeners: MapClickListeners,
    cameraPositionState: CameraPositionState,
    locationComponentSettings: LocationComponentSettings,
    density: Density,
    layoutDirection: LayoutDirection
): MapNode() {
    /**
     * Event lambdas read this property each time they fire, so assigning new listeners takes
     * effect without re-registering anything with the map.
     */
    var clickListeners: MapClickListeners = clickListeners
    var density: Density = density
    var layoutDirection: LayoutDirection = layoutDirection

    /**
     * The camera callbacks also read this property, so after a swap they update the new state.
     */
    var cameraPositionState: CameraPositionState = cameraPositionState
        set(value) {
            // The equality check skips a pointless unbind and rebind of the same state.
            if (value == field) return
            // The old state is detached from the map before the new one is attached, so only one
            // state holds the map at a time.
            field.setMap(null)
            field = value
            value.setMap(nbMap)
        }
    /**
     * Behavior and appearance settings for the location icon.
     */
    var locationComponentSettings: LocationComponentSettings = locationComponentSettings
        set(value) {
            if (value == field) return
            field = value
        }

    private var mapLoaded = false
    /**
     * These listeners are kept as fields so cleanUp can remove the exact instances. Cancel and
     * idle set isMoving to false, while start and move set it to true.
     */
    private val cameraMoveCanceledCallback = GarvevelMap.OnCameraMoveCanceledListener {
        val position = nbMap.cameraPosition
        this.cameraPositionState.setRawPosition(position)
        this.cameraPositionState.isMoving = false
    }
    private val cameraMoveStartCallback =
        GarvevelMap.OnCameraMoveStartedListener { reason ->
            val position = nbMap.cameraPosition
            this.cameraPositionState.setRawPosition(position)
            this.cameraPositionState.isMoving = true
        }
    private val cameraMoveCallback = GarvevelMap.OnCameraMoveListener {
        val position = nbMap.cameraPosition
        this.cameraPositionState.setRawPosition(position)
        this.cameraPositionState.isMoving = true
    }
    private val cameraIdleCallback = GarvevelMap.OnCameraIdleListener {
        val position = nbMap.cameraPosition
        this.cameraPositionState.setRawPosition(position)
        this.cameraPositionState.isMoving = false
    }

    init {
        cameraPositionState.setMap(nbMap)
    }

    /**
     * Removes the same listener instances added in onAttached; passing new lambdas would leave the
     * originals registered. The map click, long-click and style callbacks are not removed here.
     */
    private fun cleanUp() {
        nbMap.removeOnCameraMoveCancelListener(cameraMoveCanceledCallback)
        nbMap.removeOnCameraMoveListener(cameraMoveCallback)
        nbMap.removeOnCameraIdleListener(cameraIdleCallback)
        nbMap.removeOnCameraMoveStartedListener(cameraMoveStartCallback)
        cameraPositionState.setMap(null)
    }


    override fun onAttached() {
        nbMap.addOnCameraMoveCancelListener(cameraMoveCanceledCallback)
        nbMap.addOnCameraMoveStartedListener(cameraMoveStartCallback)
        nbMap.addOnCameraMoveListener(cameraMoveCallback)
        nbMap.addOnCameraIdleListener(cameraIdleCallback)
        // The style callback marks the map as loaded and passes the style to onMapLoaded.
        nbMap.getStyle {
            mapLoaded = true
            clickListeners.onMapLoaded.invoke(it)
        }
        nbMap.addOnMapClickListener {
            clickListeners.onMapClick.invoke(it)
        }
        nbMap.addOnMapLongClickListener {
            clickListeners.onMapLongClick.invoke(it)
        }
    }

    override fun onRemoved() {
        cleanUp()
    }

    /**
     * Clearing releases the same listeners and binding as removal does.
     */
    override fun onClear() {
        cleanUp()
    }

}
