/*
 * Composes the map's state-driven part: each call reads the current value of every settings State
 * and hands them, with the click listeners, to GarveVelMapComposeUpdater. It then runs the
 * optional user content with GarveVelMapScope as its receiver. Because the fields are State
 * objects, the same instance picks up new values on each recomposition, while context and
 * mapClickListeners stay fixed from construction.
 */
package ai.garvevel.maps.extension.compose

import ai.garvevel.maps.core.GarvevelMapOptions
import ai.garvevel.maps.extension.compose.internal.GarveVelMapComposeUpdater
import ai.garvevel.maps.extension.compose.model.MapClickListeners
import ai.garvevel.maps.extension.compose.model.MapType
import ai.garvevel.maps.extension.compose.settings.AttributionSettings
import ai.garvevel.maps.extension.compose.settings.CompassSettings
import ai.garvevel.maps.extension.compose.settings.GesturesSettings
import ai.garvevel.maps.extension.compose.settings.LocationComponentSettings
import ai.garvevel.maps.extension.compose.settings.LogoSettings
import ai.garvevel.maps.extension.compose.viewport.CameraPositionState
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class GarveVelMapContent(
    private val context: Context,
    private val mapClickListeners: MapClickListeners,
    private val currentMapOptionsFactory: State<(Context) -> GarvevelMapOptions>,
    private val currentAttributionSettings: State<AttributionSettings>,
    private val currentMapTypeSettings: State<MapType>,
    private val currentCompassSettings: State<CompassSettings>,
    private val currentGesturesSettings: State<GesturesSettings>,
    private val currentLocationComponentSettings: State<LocationComponentSettings>,
    private val currentLogoSettings: State<LogoSettings>,
    private val currentMapCameraState: State<CameraPositionState>,
    private val currentContent: State<(@Composable GarveVelMapScope.() -> Unit)?>
) {

    @Composable
    operator fun invoke() {
        // Reading each .value here, during composition, subscribes this composable to those
        // States. A change to any of them therefore recomposes invoke and passes the new value on.
        GarveVelMapComposeUpdater(
            context = context,
            mapOptionsFactory = currentMapOptionsFactory.value,
            attributionSettings = currentAttributionSettings.value,
            mapType = currentMapTypeSettings.value,
            compassSettings = currentCompassSettings.value,
            gesturesSettings = currentGesturesSettings.value,
            locationComponentSettings = currentLocationComponentSettings.value,
            logoSettings = currentLogoSettings.value,
            cameraPositionState = currentMapCameraState.value,
            mapListeners = mapClickListeners
        )

        // Runs after the updater call, in the same composition; when the State holds null, nothing
        // else is composed.
        currentContent.value?.invoke(GarveVelMapScope)
    }
}
