/*
 * Loads a style URI into a map view and suspends until style loading finishes plus a settle delay,
 * then resumes with true. The listener is added before the style is set, and a shared finished
 * flag keeps repeated load events, the delayed task and cancellation from resuming or
 * unregistering twice.
 */
package ai.garvevel.maps.offline

import ai.garvevel.maps.core.MapView
import ai.garvevel.maps.core.Style

import android.os.Handler
import android.os.Looper

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Loads [styleUri] into [mapView] and resumes with true [settleMs] after
 * [MapView.OnDidFinishLoadingStyleListener] fires.
 */
internal suspend fun prefetchSingleStyleUri(
    mapView: MapView,
    settleMs: Long,
    styleUri: String,
): Boolean = suspendCancellableCoroutine { cont ->
    var finished = false
    // lateinit lets the listener's own body refer to it so it can unregister itself.
    lateinit var styleListener: MapView.OnDidFinishLoadingStyleListener
    styleListener = object : MapView.OnDidFinishLoadingStyleListener {
        override fun onDidFinishLoadingStyle() {
            if (finished) return
            Handler(Looper.getMainLooper()).postDelayed({
                // A cancelled coroutine or an earlier firing makes this delayed task do nothing.
                if (!cont.isActive || finished) return@postDelayed
                finished = true
                mapView.removeOnDidFinishLoadingStyleListener(styleListener)
                cont.resume(true)
            }, settleMs)
        }
    }
    cont.invokeOnCancellation {
        if (!finished) mapView.removeOnDidFinishLoadingStyleListener(styleListener)
    }
    mapView.addOnDidFinishLoadingStyleListener(styleListener)
    mapView.getMapAsync { map ->
        map.prefetchZoomDelta = 0
        map.setStyle(
            Style.Builder().fromUri(styleUri),
            Style.OnStyleLoaded { },
        )
    }
}
