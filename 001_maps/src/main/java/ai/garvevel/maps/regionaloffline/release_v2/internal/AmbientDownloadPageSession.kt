/*
 * Ties two callbacks to a LifecycleOwner's lifecycle. start registers an observer that calls
 * onResume on each ON_RESUME and ends the session on ON_DESTROY. stop removes that observer and
 * calls onDestroy. The stored observer is the only state, and start does nothing while one is
 * registered, so repeated starts cannot register twice.
 */
package ai.garvevel.maps.regionaloffline.release_v2.internal

import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import timber.log.Timber

/** Binds preview SDK lifecycle to the host activity/Fragment where [beginDownloadPage] was called. */
internal class AmbientDownloadPageSession(
    private val owner: LifecycleOwner,
    private val onResume: () -> Unit,
    private val onDestroy: () -> Unit,
) {
    /**
     * Non-null only between start and stop; start checks it to avoid adding a second observer.
     */
    private var lifecycleObserver: LifecycleEventObserver? = null

    fun start() {
        if (lifecycleObserver != null) return
        // The observer captures this flag, so the check after addObserver can see whether the
        // replay during registration already called onResume.
        var resumed = false
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    resumed = true
                    onResume()
                }
                // Routing ON_DESTROY through stop removes the observer from inside its own
                // callback and runs onDestroy once the owner is gone.
                Lifecycle.Event.ON_DESTROY -> stop()
                else -> Unit
            }
        }
        lifecycleObserver = observer
        owner.lifecycle.addObserver(observer)
        // Adding the observer replays ON_RESUME for an owner already resumed; only when none
        // arrived does the callback run here at once.
        if (!resumed && owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            onResume()
        }
    }

    /**
     * Has no guard of its own: onDestroy runs on every call, even when no observer is registered,
     * and a later start can register again.
     */
    fun stop() {
        lifecycleObserver?.let { owner.lifecycle.removeObserver(it) }
        lifecycleObserver = null
        onDestroy()
        Timber.tag(TAG).d("ambient download page session stopped owner=%s", owner::class.java.simpleName)
    }

    private companion object {
        private const val TAG = "RegionalOfflineV2"

        fun resolveActivity(owner: LifecycleOwner): ComponentActivity = when (owner) {
            is ComponentActivity -> owner
            is Fragment -> owner.requireActivity() as ComponentActivity
            else -> throw IllegalArgumentException(
                "beginDownloadPage owner must be a ComponentActivity or Fragment",
            )
        }
    }
}
