/*
 * Shows one MapView per call site through AndroidView, drives it from the host lifecycle, and
 * composes the map content into a separate child Composition once the map is ready. The same view
 * instance is displayed, observed for lifecycle events and used by the LaunchedEffect that builds
 * the child composition on a MapApplier over the map and view. Most parameters reach that
 * composition wrapped in State objects, so it sees new values without the effect restarting. The
 * child composition is disposed when that effect is cancelled.
 */
package ai.garvevel.maps.extension.compose

import ai.garvevel.maps.core.GarvevelMapOptions
import ai.garvevel.maps.core.MapView
import ai.garvevel.maps.extension.compose.adapter.ComposeInfoWindowAdapter
import ai.garvevel.maps.extension.compose.extension.awaitGarveVelMap
import ai.garvevel.maps.extension.compose.internal.MapApplier
import ai.garvevel.maps.extension.compose.internal.nodeForMarker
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
import androidx.compose.runtime.Composition
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCompositionContext
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.awaitCancellation

/**
 * A map: shows a MapView built from mapOptionsFactory, runs it with the composition's lifecycle,
 * and once the map is ready composes the settings and content onto it.
 */
@Composable
fun GarveVelMap(
    modifier: Modifier = Modifier,
    mapClickListeners: MapClickListeners = remember { MapClickListeners() },
    mapOptionsFactory: (Context) -> GarvevelMapOptions = GarveVelMapOptionsFactory,
    attributionSettings: AttributionSettings = AttributionSettings {},
    mapType: MapType = MapType.NORMAL,
    compassSettings: CompassSettings = CompassSettings {},
    gesturesSettings: GesturesSettings = GesturesSettings(),
    locationComponentSettings: LocationComponentSettings = LocationComponentSettings(),
    logoSettings: LogoSettings = LogoSettings {},
    cameraPositionState: CameraPositionState = remember { CameraPositionState() },
    content: (@Composable GarveVelMapScope.() -> Unit)? = null
) {
    val context = LocalContext.current
    // remember has no keys, so mapOptionsFactory runs once for this call site; a later factory or
    // context does not rebuild the view.
    val mapView = remember { MapView(context, mapOptionsFactory(context)) }
    // The factory hands back the remembered view, so the shown view is the one the effects below
    // drive.
    AndroidView(factory = { mapView }, modifier = modifier)

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // addObserver on an androidx Lifecycle replays the events up to its current state, so a map
    // composed into an already resumed host still gets onCreate, onStart and onResume in order.
    // Removing the observer sends no further event to the view.
    DisposableEffect(lifecycle, mapView) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_CREATE -> mapView.onCreate(null)
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                Lifecycle.Event.ON_DESTROY -> mapView.onDestroy()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // The effect below keeps the instance built in its first composition, so only the
    // State-wrapped arguments follow later recompositions; context and mapClickListeners stay the
    // first ones passed.
    val mapContent = GarveVelMapContent(
        context,
        mapClickListeners,
        rememberUpdatedState(mapOptionsFactory),
        rememberUpdatedState(attributionSettings),
        rememberUpdatedState(mapType),
        rememberUpdatedState(compassSettings),
        rememberUpdatedState(gesturesSettings),
        rememberUpdatedState(locationComponentSettings),
        rememberUpdatedState(logoSettings),
        rememberUpdatedState(cameraPositionState),
        rememberUpdatedState(content)
    )
    // Making the child composition a subcomposition lets composition locals from this one reach
    // the map content.
    val parentComposition = rememberCompositionContext()
    LaunchedEffect(mapView) {
        // Content is composed only after awaitGarveVelMap returns the map.
        val map = mapView.awaitGarveVelMap()
        val applier = MapApplier(map, mapView)
        // The adapter is set before any content is composed, and its lambda reads
        // applier.root.children at each call, so markers added later are found.
        map.setInfoWindowAdapter(ComposeInfoWindowAdapter(context) { nodeForMarker(applier.root.children, it) })
        val composition = Composition(applier, parentComposition)
        try {
            composition.setContent { mapContent() }
            // Holds the child composition until the effect is cancelled, which happens when this
            // call leaves the composition; finally then disposes it.
            awaitCancellation()
        } finally {
            composition.dispose()
        }
    }
}
