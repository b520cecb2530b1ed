package ai.garvevel.maps.regionaloffline.release.resources

import ai.garvevel.maps.core.GarvevelMap
import ai.garvevel.maps.core.OnMapReadyCallback

import kotlinx.coroutines.CancellableContinuation

import kotlin.coroutines.resume

internal class OnMapReadyForWarm(private val cont: CancellableContinuation<GarvevelMap>) :
    OnMapReadyCallback {
    /**
     * The continuation is resumed with the map handed to this callback. A second call on the same
     * instance would resume an already resumed continuation.
     */
    override fun onMapReady(garvevelMap: GarvevelMap) {
        cont.resume(garvevelMap)
    }
}
