/*
 * Connects Compose state to a native map by emitting one MapPropertiesNode under a MapApplier and
 * pushing each settings value onto the map object taken from that applier. Compose runs the
 * factory once, then runs each set block at insertion and whenever its value changes, while update
 * blocks run only on later changes. The factory therefore receives the initial values itself, and
 * the update blocks keep the node's fields current afterwards. Map options may only be fixed at
 * creation, so a change to the options factory throws.
 */
package ai.garvevel.maps.extension.compose.internal

import ai.garvevel.maps.core.GarvevelMapOptions
import ai.garvevel.maps.extension.compose.model.MapClickListeners
import ai.garvevel.maps.extension.compose.model.MapType
import ai.garvevel.maps.extension.compose.settings.AttributionSettings
import ai.garvevel.maps.extension.compose.settings.CompassSettings
import ai.garvevel.maps.extension.compose.settings.GesturesSettings
import ai.garvevel.maps.extension.compose.settings.LocationComponentSettings
import ai.garvevel.maps.extension.compose.settings.LogoSettings
import ai.garvevel.maps.extension.compose.viewport.CameraPositionState
import ai.garvevel.maps.location.LocationComponentActivationOptions

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposeNode
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.core.app.ActivityCompat

/**
 * Must be called inside a composition whose applier is a MapApplier.
 */
@Suppress("LongParameterList", "unused")
@Composable
fun GarveVelMapComposeUpdater(
    context: Context,
    mapOptionsFactory: (Context) -> GarvevelMapOptions,
    attributionSettings: AttributionSettings,
    mapType: MapType,
    compassSettings: CompassSettings,
    gesturesSettings: GesturesSettings,
    locationComponentSettings: LocationComponentSettings,
    logoSettings: LogoSettings,
    cameraPositionState: CameraPositionState,
    mapListeners: MapClickListeners
) {
    // The cast fails with ClassCastException if the current applier is not a MapApplier.
    val map = (currentComposer.applier as MapApplier).nbMap
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    // Values captured by the factory are the initial ones; later changes reach the node only
    // through the update block below.
    ComposeNode<MapPropertiesNode, MapApplier>(
        factory = {
            MapPropertiesNode(
                context,
                map,
                mapListeners,
                cameraPositionState,
                locationComponentSettings,
                density,
                layoutDirection
            )
        },
        update = {
            update(density) { this.density = it }
            update(layoutDirection) { this.layoutDirection = it }
            // MapOptions are expected to only be set on creation
            update(mapOptionsFactory) { throw IllegalStateException("Mutating GarvevelMapOptions during composition is not allowed.") }
            set(attributionSettings) {
                // Margins are passed in the order left, top, right, bottom.
                nbMap.uiSettings.setAttributionMargins(
                    it.marginLeft,
                    it.marginTop,
                    it.marginRight,
                    it.marginBottom
                )
                nbMap.uiSettings.setAttributionTintColor(it.tintColor)
                nbMap.uiSettings.setAttributionGravity(it.position)
                nbMap.uiSettings.setAttributionEnabled(it.enabled)
            }
            set(compassSettings, GarveVelMapCompassSetter)
            set(gesturesSettings, GarveVelMapGesturesSetter)
            set(logoSettings, GarveVelMapLogoSetter)
            set(mapType) {
                // The style is set at insertion and again each time mapType compares unequal to
                // its previous value.
                nbMap.setStyle(mapType.value)
            }
            set(locationComponentSettings) {
                // The run block exposes enable, request, options, cameraMode and renderMode from
                // the settings as receiver members.
                it.run {
                    // The work runs in the getStyle callback, because activation needs the style,
                    // which is passed to the builder as it.
                    nbMap.getStyle {
                        if (enable) {
                            // Activation repeats on every settings change while enable is true,
                            // not only the first time.
                            nbMap.locationComponent.activateLocationComponent(
                                LocationComponentActivationOptions.builder(context, it)
                                    .locationEngineRequest(request)
                                    .locationComponentOptions(options)
                                    .build()
                            )
                        }

                        // If the component was never activated, the camera and render modes are
                        // skipped.
                        if (nbMap.locationComponent.isLocationComponentActivated) {
                            nbMap.locationComponent.cameraMode = cameraMode
                            nbMap.locationComponent.renderMode = renderMode
                        }

                        // Either fine or coarse location permission is enough. If neither is
                        // granted, the enabled flag stays as it was and no permission is
                        // requested.
                        if ((ActivityCompat.checkSelfPermission(
                                context,
                                Manifest.permission.ACCESS_FINE_LOCATION
                            ) == PackageManager.PERMISSION_GRANTED ||
                                    ActivityCompat.checkSelfPermission(
                                        context,
                                        Manifest.permission.ACCESS_COARSE_LOCATION
                                    ) == PackageManager.PERMISSION_GRANTED)
                            && nbMap.locationComponent.isLocationComponentActivated
                        ) {
                            // With enable false, this turns off an activated component without
                            // deactivating it.
                            nbMap.locationComponent.isLocationComponentEnabled = enable
                        }
                    }
                }
            }
            update(mapListeners) { clickListeners = it }
            update(cameraPositionState) { this.cameraPositionState = it }
            update(locationComponentSettings) { this.locationComponentSettings = it }
        }
    )
}
