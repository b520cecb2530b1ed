/*
 * Runs a suspending block with the map view and map held by the enclosing MapApplier. Each
 * overload reads both from the current applier during composition, then hands them to
 * LaunchedEffect. LaunchedEffect starts the block in a coroutine and cancels it when the call
 * leaves composition. The overloads differ only in how many restart keys they forward.
 */
package ai.garvevel.maps.extension.compose

import ai.garvevel.maps.core.MapView
import ai.garvevel.maps.core.GarvevelMap
import ai.garvevel.maps.extension.compose.internal.MapApplier
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import kotlinx.coroutines.CoroutineScope

/**
 * LaunchedEffect for [GarvevelMap]
 */
@Composable
@GarveVelMapComposable
fun GarveVelMapEffect(key1: Any?, block: suspend CoroutineScope.(MapView, GarvevelMap) -> Unit) {
    // The cast throws ClassCastException unless this is called inside content whose applier is a
    // MapApplier, which is why these effects are marked GarveVelMapComposable.
    val mapView = (currentComposer.applier as MapApplier).mapView
    val nbMap = (currentComposer.applier as MapApplier).nbMap
    // The block keeps the values read when it was launched; a recomposition with equal keys
    // neither restarts it nor passes it newer ones.
    LaunchedEffect(key1 = key1) { block(mapView, nbMap) }
}

/**
 * LaunchedEffect for [GarvevelMap]
 */
@Composable
@GarveVelMapComposable
fun GarveVelMapEffect(
    key1: Any?,
    key2: Any?,
    block: suspend CoroutineScope.(MapView, GarvevelMap) -> Unit) {
    val nbMap = (currentComposer.applier as MapApplier).nbMap
    val mapView = (currentComposer.applier as MapApplier).mapView
    // A change in either key cancels the running block and starts it again.
    LaunchedEffect(key1 = key1, key2 = key2) { block(mapView, nbMap) }
}

/**
 * LaunchedEffect for [GarvevelMap]
 */
@Composable
@GarveVelMapComposable
fun GarveVelMapEffect(
    key1: Any?,
    key2: Any?,
    key3: Any?,
    block: suspend CoroutineScope.(MapView, GarvevelMap) -> Unit) {
    val nbMap = (currentComposer.applier as MapApplier).nbMap
    val mapView = (currentComposer.applier as MapApplier).mapView
    // A change in any of the three keys restarts the block.
    LaunchedEffect(key1 = key1, key2 = key2, key3 = key3) { block(mapView, nbMap) }
}

/**
 * LaunchedEffect for [GarvevelMap]
 */
@Composable
@GarveVelMapComposable
fun GarveVelMapEffect(
    vararg keys: Any?,
    block: suspend CoroutineScope.(MapView, GarvevelMap) -> Unit) {
    val nbMap = (currentComposer.applier as MapApplier).nbMap
    val mapView = (currentComposer.applier as MapApplier).mapView
    // The spread operator forwards the array, so each element is compared as a separate key.
    LaunchedEffect(keys = *keys) { block(mapView, nbMap) }
}
