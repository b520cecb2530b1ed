/*
 * Puts a MapView inside a hidden one-pixel shell on the host Activity's content root, and passes
 * the owner's lifecycle events on to the map and to the three callbacks. start() builds the views,
 * calls onCreate with the saved state and then registers an observer. The started flag stops
 * onStart from running twice when ON_RESUME arrives without ON_START, or when the catch-up after
 * registration runs. stop() can be called directly and also runs on ON_DESTROY. It unregisters the
 * observer, pauses, stops and destroys the map in that order, and then detaches the shell.
 */
package ai.garvevel.maps.regionaloffline.release.internal

import ai.garvevel.maps.core.MapView
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import timber.log.Timber

/**
 * Hosts an owned [MapView] inside the content view of the host Activity/Fragment and drives it from
 * the owner's lifecycle. The view is invisible, nearly transparent, hidden from accessibility, and
 * removed when the session stops.
 */
internal class DownloadPageSession(
    private val owner: LifecycleOwner,
    private val savedInstanceState: Bundle?,
    private val onResume: () -> Unit,
    private val onPause: () -> Unit,
    private val onDestroy: () -> Unit,
) {
    /**
     * This is resolved when the object is constructed, so an owner that is neither a
     * ComponentActivity nor a Fragment throws here. A Fragment must already be attached, because
     * requireActivity throws otherwise.
     */
    private val activity: ComponentActivity = resolveActivity(owner)
    private var container: FrameLayout? = null
    private var mapView: MapView? = null
    private var lifecycleObserver: LifecycleEventObserver? = null
    /**
     * True between the map's onStart and its onStop; both the observer and stop() read it to
     * decide whether onStop is still owed.
     */
    private var started = false

    val engineMapView: MapView?
        get() = mapView

    fun start() {
        // A second start() while a map exists does nothing, so repeated calls don't stack views or
        // observers.
        if (mapView != null) return
        val parent = activity.findViewById<ViewGroup>(android.R.id.content)
        val shell = FrameLayout(activity).apply {
            // The shell is 1x1 pixels, and the map inside it uses -1 (MATCH_PARENT) params, so the
            // map also covers a single pixel.
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams(1, 1))
            visibility = View.INVISIBLE
            alpha = 0.01f
            importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        val map = MapView(activity).apply { layoutParams = FrameLayout.LayoutParams(-1, -1) }
        shell.addView(map)
        parent.addView(shell)
        container = shell
        mapView = map
        // onCreate must come before the observer is registered, because registering can
        // immediately replay ON_START or ON_RESUME into the map.
        map.onCreate(savedInstanceState)
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> if (!started) {
                    started = true
                    map.onStart()
                }
                Lifecycle.Event.ON_RESUME -> {
                    if (!started) {
                        started = true
                        map.onStart()
                    }
                    map.onResume()
                    onResume()
                }
                Lifecycle.Event.ON_PAUSE -> {
                    // The callback runs before the map pauses, which is the reverse of the order
                    // used on ON_RESUME.
                    onPause()
                    map.onPause()
                }
                Lifecycle.Event.ON_STOP -> {
                    map.onStop()
                    started = false
                }
                // stop() removes this observer and destroys the map, so no further events reach
                // it.
                Lifecycle.Event.ON_DESTROY -> stop()
                else -> Unit
            }
        }
        lifecycleObserver = observer
        owner.lifecycle.addObserver(observer)
        // Registering an observer replays missed events, which already start and resume the map;
        // the catch-up below runs only when no replay reached the map.
        if (!started && owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            started = true
            map.onStart()
            map.onResume()
            onResume()
        } else if (!started && owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            started = true
            map.onStart()
        }
    }

    fun stop() {
        lifecycleObserver?.let(owner.lifecycle::removeObserver)
        lifecycleObserver = null
        onPause()
        mapView?.let { map ->
            // A map resumed with its owner is paused before it is stopped.
            if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) map.onPause()
            if (started) map.onStop()
            map.onDestroy()
        }
        // The shell is removed from whatever parent it currently has, and nothing happens if it is
        // already detached.
        container?.let { shell -> (shell.parent as? ViewGroup)?.removeView(shell) }
        container = null
        mapView = null
        started = false
        onDestroy()
        Timber.tag(TAG).d("download page session stopped owner=%s", owner.javaClass.simpleName)
    }

    private companion object {
        const val TAG = "RegionalOfflineRelease"

        fun resolveActivity(owner: LifecycleOwner): ComponentActivity = when (owner) {
            is ComponentActivity -> owner
            is Fragment -> owner.requireActivity()
            else -> throw IllegalArgumentException(
                "beginDownloadPage owner must be a ComponentActivity or Fragment",
            )
        }
    }
}
