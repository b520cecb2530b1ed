package ai.garvevel.maps.extension.compose.internal

import ai.garvevel.maps.core.GarvevelMap
import ai.garvevel.maps.extension.compose.model.MapClickListeners
import ai.garvevel.maps.extension.compose.settings.LocationComponentSettings
import ai.garvevel.maps.extension.compose.viewport.CameraPositionState

import android.content.Context

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * Keeps a CameraPositionState synced with the map's camera and forwards map load and click events
 * to clickListeners.
 */
internal class MapPropertiesNode(
    val context: Context,
    val nbMap: GarvevelMap,
    clickListeners: MapClickListeners,
    cameraPositionState: CameraPositionState,
    locationComponentSettings: LocationComponentSettings,
    density: Density,
    layoutDirection: LayoutDirection
) : MapNode() {

    /**
     * Set a new click listener.
     */
    var clickListeners: MapClickListeners = clickListeners

    var density: Density = density

    var layoutDirection: LayoutDirection = layoutDirection

    /**
     * Set a new [CameraPositionState] and notifies that map accordingly
     */
    var cameraPositionState: CameraPositionState = cameraPositionState
        set(value) {
            // Assigning the same state is a no-op; otherwise the old state is detached before the
            // new one is bound.
            if (value == field) return

            field.setMap(null)
            field = value

            value.setMap(nbMap)
        }

    private var mapLoaded = false

    /**
     * Behavior and appearance settings for the location icon.
     */
    var locationComponentSettings: LocationComponentSettings = locationComponentSettings
        set(value) {
            // Equal settings are ignored; a new value is only stored.
            if (value == field) return
            field = value
        }

    // Callbacks that track camera changes
    private val cameraMoveCanceledCallback = GarvevelMap.OnCameraMoveCanceledListener {
        // A cancelled move counts as stopped: the position is updated and moving is cleared.
        val rawPosition = nbMap.getCameraPosition()
        val currentCameraPositionState = cameraPositionState
        currentCameraPositionState.setRawPosition(rawPosition)
        currentCameraPositionState.setMoving(false)
    }

    private val cameraMoveStartCallback =
        GarvevelMap.OnCameraMoveStartedListener { reason: Int ->
            val rawPosition = nbMap.getCameraPosition()
            // The property is read on each call, so a state swapped in later receives updates.
            val currentCameraPositionState = cameraPositionState
            currentCameraPositionState.setRawPosition(rawPosition)
            currentCameraPositionState.setMoving(true)
        }


    private val cameraMoveCallback = GarvevelMap.OnCameraMoveListener {
        val rawPosition = nbMap.getCameraPosition()
        val currentCameraPositionState = cameraPositionState
        currentCameraPositionState.setRawPosition(rawPosition)
        currentCameraPositionState.setMoving(true)
    }

    private val cameraIdleCallback = GarvevelMap.OnCameraIdleListener {
        val rawPosition = nbMap.getCameraPosition()
        val currentCameraPositionState = cameraPositionState
        currentCameraPositionState.setRawPosition(rawPosition)
        currentCameraPositionState.setMoving(false)
    }

    /**
     * Binding happens at construction; camera listeners wait for onAttached.
     */
    init {
        cameraPositionState.setMap(nbMap)
    }

    /**
     * Removes the four camera listeners and unbinds the state; the map click, long-click and style
     * callbacks are not removed here.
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

        // getStyle runs the callback once the style is available, marking the map loaded and
        // notifying onMapLoaded.
        nbMap.getStyle {
            mapLoaded = true
            clickListeners.onMapLoaded(it)
        }
        // These lambdas capture clickListeners at attach time, so reassigning clickListeners later
        // leaves click routing on the earlier object.
        nbMap.addOnMapClickListener { latLng ->
            clickListeners.onMapClick(latLng)
        }
        nbMap.addOnMapLongClickListener { latLng ->
            clickListeners.onMapLongClick(latLng)
        }
    }

    /**
     * Removal and clear perform the same cleanup.
     */
    override fun onRemoved() {
        cleanUp()
    }

    override fun onClear() {
        cleanUp()
    }

}
