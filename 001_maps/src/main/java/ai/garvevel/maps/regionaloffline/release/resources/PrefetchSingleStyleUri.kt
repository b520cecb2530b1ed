/*
 * Suspends until the map view finishes loading the given style URI, then waits settleMs more and
 * resumes with true. The shown code never resumes with false. The finished flag is shared between
 * the delayed task and the cancellation handler, so the listener is removed only once.
 */
package ai.garvevel.maps.regionaloffline.release.resources

import ai.garvevel.maps.core.MapView
import ai.garvevel.maps.core.Style
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Loads one style URI on [mapView] and resumes with `true` once the style has finished loading
 * and [settleMs] has passed.
 */
internal suspend fun prefetchSingleStyleUri(
        mapView: MapView,
        settleMs: Long,
        styleUri: String,
): Boolean = suspendCancellableCoroutine { cont ->
    var finished = false
    // lateinit lets the listener refer to itself, so it can unregister from inside its own delayed
    // callback.
    lateinit var styleListener: MapView.OnDidFinishLoadingStyleListener
    styleListener =
            object : MapView.OnDidFinishLoadingStyleListener {
                override fun onDidFinishLoadingStyle() {
                    if (finished) return
                    // Each load-finish event posts its own delayed task, so the check on the next
                    // line lets only the first task that runs resume the coroutine.
                    Handler(Looper.getMainLooper()).postDelayed({
                        if (!cont.isActive || finished) return@postDelayed
                        finished = true
                        mapView.removeOnDidFinishLoadingStyleListener(styleListener)
                        cont.resume(true)
                    }, settleMs)
                }
            }
    // If cancelled before any delayed task has run, the listener is detached here instead.
    cont.invokeOnCancellation {
        if (!finished) {
            mapView.removeOnDidFinishLoadingStyleListener(styleListener)
        }
    }
    // Added before getMapAsync requests the style, so the listener is already attached when the
    // style starts loading.
    mapView.addOnDidFinishLoadingStyleListener(styleListener)
    mapView.getMapAsync { map ->
        map.setPrefetchZoomDelta(0)
        // The style callback is empty; completion is detected only through the listener.
        map.setStyle(Style.Builder().fromUri(styleUri)) { _ -> }
    }
}
