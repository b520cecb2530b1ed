package ai.garvevel.maps.extension.compose.settings

import ai.garvevel.maps.location.LocationComponentOptions
import ai.garvevel.maps.location.engine.LocationEngineRequest

/**
 * The map's location component: whether it is shown, how it requests locations and looks, and its
 * camera and render modes. Off by default; the modes default to the component's initial 0.
 */
data class LocationComponentSettings(
    val enable: Boolean = false,
    val request: LocationEngineRequest? = null,
    val options: LocationComponentOptions? = null,
    val cameraMode: Int = 0,
    val renderMode: Int = 0
)
