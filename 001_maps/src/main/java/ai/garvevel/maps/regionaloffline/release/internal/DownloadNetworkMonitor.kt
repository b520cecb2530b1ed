/*
 * Wraps a ConnectivityManager callback that reports Internet gain and loss through onOnline and
 * onOffline. Call start to register it and stop to unregister it; the registered flag turns
 * repeated calls into no-ops.
 */
package ai.garvevel.maps.regionaloffline.release.internal

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build

/**
 * Listens to platform network changes and notifies [onOnline] / [onOffline] when the device
 * transitions between usable / unusable Internet.
 */
internal class DownloadNetworkMonitor(
    context: Context,
    private val onOnline: () -> Unit,
    private val onOffline: () -> Unit,
) {
    private val appContext = context.applicationContext
    private val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private var registered = false

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            if (NetworkConnectivity.hasInternet(appContext)) onOnline()
        }

        override fun onLost(network: Network) {
            // onOffline fires only if the NetworkConnectivity.hasInternet check still fails after
            // this network is lost.
            if (!NetworkConnectivity.hasInternet(appContext)) onOffline()
        }

        override fun onCapabilitiesChanged(
            network: Network,
            caps: NetworkCapabilities,
        ) {
            // Each capability update that still has Internet calls onOnline again, so callers must
            // tolerate repeated calls. Losing the capability here never triggers onOffline.
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                onOnline()
            }
        }
    }

    fun start() {
        if (registered) return
        registered = true
        // On API 24 and later, only the default network is tracked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cm.registerDefaultNetworkCallback(callback)
        } else {
            cm.registerNetworkCallback(NetworkRequest.Builder().build(), callback)
        }
    }

    fun stop() {
        if (!registered) return
        registered = false
        // Any exception from unregistering is discarded, and the flag is already cleared.
        runCatching { cm.unregisterNetworkCallback(callback) }
    }
}
