/*
 * Keeps an engine MapView alive off-screen by placing a 1x1 invisible shell on the activity's
 * content view and passing the owner's lifecycle events to the map. start builds the view, calls
 * onCreate, registers an observer and brings the map up itself if the owner is already resumed.
 * stop, also reached through ON_DESTROY, unregisters the observer, tears the map down and removes
 * the shell. The started flag, shared by the observer, start and stop, stops onStart from running
 * twice in a row.
 */
package ai.garvevel.maps.regionaloffline.ambient.seeder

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

/**
 * Hosts a non-visible [MapView] on the activity content view.
 */
internal class HiddenMapViewHost(
    private val owner: LifecycleOwner,
    private val savedInstanceState: Bundle?,
) {
    /**
     * This is resolved at construction, so an owner that is neither a ComponentActivity nor a
     * Fragment throws at once, and a Fragment with no activity fails in requireActivity.
     */
    private val activity: ComponentActivity = resolveActivity(owner)
    private var container: FrameLayout? = null
    private var mapView: MapView? = null
    private var lifecycleObserver: LifecycleEventObserver? = null
    private var started = false

    /**
     * Null before start and after stop.
     */
    val engineMapView: MapView?
        get() = mapView

    fun start() {
        // Calls made while a map exists are ignored; after stop, start builds a new view.
        if (mapView != null) return
        val hostContent = activity.findViewById<ViewGroup>(android.R.id.content)!!
        // Only the shell is hidden and almost transparent; the 1x1 map inside it keeps its default
        // visibility.
        val shell = FrameLayout(activity).apply {
            layoutParams = FrameLayout.LayoutParams(1, 1)
            visibility = View.INVISIBLE
            alpha = 0.01f
        }
        val map = MapView(activity).apply {
            layoutParams = FrameLayout.LayoutParams(1, 1)
        }
        shell.addView(map)
        hostContent.addView(shell)
        container = shell
        mapView = map

        // onCreate runs before the observer is added, so it always comes before any forwarded
        // onStart or onResume.
        map.onCreate(savedInstanceState)

        lifecycleObserver = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    // The started flag keeps onStart from running twice when ON_RESUME follows
                    // ON_START.
                    if (!started) {
                        started = true
                        map.onStart()
                    }
                }

                Lifecycle.Event.ON_RESUME -> {
                    if (!started) {
                        started = true
                        map.onStart()
                    }
                    map.onResume()
                }

                Lifecycle.Event.ON_PAUSE -> map.onPause()
                Lifecycle.Event.ON_STOP -> {
                    map.onStop()
                    // Clearing the flag lets the next ON_START or ON_RESUME start the map again.
                    started = false
                }

                // stop also removes this observer, so no further events reach the destroyed map.
                Lifecycle.Event.ON_DESTROY -> stop()
                else -> Unit
            }
        }
        owner.lifecycle.addObserver(lifecycleObserver!!)

        // Adding the observer replays ON_START and ON_RESUME up to the owner's state; only when
        // none arrived for a resumed owner is the map brought up here.
        if (!started && owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            started = true
            map.onStart()
            map.onResume()
        }
    }

    /**
     * Pause, stop and destroy run in that order whatever state the map is in, and each call is
     * skipped when there is no map.
     */
    fun stop() {
        lifecycleObserver?.let { owner.lifecycle.removeObserver(it) }
        lifecycleObserver = null
        mapView?.onPause()
        mapView?.onStop()
        mapView?.onDestroy()
        // The lookup here is nullable, so if no content view is found, the shell stays attached
        // and only the references are cleared.
        container?.let { shell ->
            activity.findViewById<ViewGroup>(android.R.id.content)?.removeView(shell)
        }
        container = null
        mapView = null
        started = false
    }

    private fun resolveActivity(owner: LifecycleOwner): ComponentActivity = when (owner) {
        is ComponentActivity -> owner
        is Fragment -> owner.requireActivity()
        else -> throw IllegalArgumentException("LifecycleOwner must be ComponentActivity or Fragment")
    }
}
