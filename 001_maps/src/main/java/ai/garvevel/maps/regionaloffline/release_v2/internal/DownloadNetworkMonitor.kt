/*
 * Turns system connectivity callbacks into online and offline signals while a download runs. start
 * registers one NetworkCallback and stop unregisters it, and the registered flag makes both calls
 * idempotent. Availability and loss events recheck overall internet access through
 * NetworkConnectivity.hasInternet. Capability changes decide from the reported network alone, so
 * onOnline can fire more than once for the same network.
 */
package ai.garvevel.maps.regionaloffline.release_v2.internal

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build

/**
 * Observes connectivity for an active batch download. Triggers [onOnline] when a
 * network becomes available with internet access or gains INTERNET capability, and
 * [onOffline] when a network is lost and no internet access remains.
 */
internal class DownloadNetworkMonitor(
    context: Context,
    private val onOnline: () -> Unit,
    private val onOffline: () -> Unit,
) {
    /**
     * Uses the application context, so the monitor does not hold on to the Context it was given.
     */
    private val appContext = context.applicationContext
    private val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private var registered = false

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            if (NetworkConnectivity.hasInternet(appContext)) {
                onOnline()
            }
        }

        // Another network may still carry traffic, so onOffline fires only when hasInternet finds
        // no access left.
        override fun onLost(network: Network) {
            if (!NetworkConnectivity.hasInternet(appContext)) {
                onOffline()
            }
        }

        // Fires onOnline on every update that has INTERNET, without asking hasInternet. An update
        // without it triggers nothing.
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                onOnline()
            }
        }
    }

    fun start() {
        if (registered) return
        registered = true
        // From API 24, only the system default network is followed. Below that, a default-built
        // request can report several matching networks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cm.registerDefaultNetworkCallback(callback)
        } else {
            cm.registerNetworkCallback(
                NetworkRequest.Builder().build(),
                callback,
            )
        }
    }

    fun stop() {
        if (!registered) return
        registered = false
        // runCatching swallows the exception that unregisterNetworkCallback throws when the
        // callback is not registered.
        runCatching { cm.unregisterNetworkCallback(callback) }
    }
}
