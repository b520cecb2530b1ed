package ai.garvevel.maps.extension.compose.settings

/**
 * Which gestures the map responds to; every gesture is on unless turned off.
 */
data class GesturesSettings(
    val zoomGesturesEnabled: Boolean = true,
    val tiltGesturesEnabled: Boolean = true,
    val scrollGesturesEnabled: Boolean = true,
    val horizontalScrollGesturesEnabled: Boolean = true,
    val rotateGesturesEnabled: Boolean = true,
    val quickZoomGesturesEnabled: Boolean = true,
    val doubleTapGesturesEnabled: Boolean = true
)
