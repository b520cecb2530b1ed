/*
 * Reports whether the device has a usable internet connection, and gives the inverse as a flag for
 * the offline regional fallback.
 */
package ai.garvevel.maps.regionaloffline.release_v2.internal

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

internal object NetworkConnectivity {
    fun hasInternet(context: Context): Boolean {
        // A missing ConnectivityManager is treated as no internet.
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = manager.activeNetwork ?: return false
            val capabilities = manager.getNetworkCapabilities(network) ?: return false
            // On API 23 and later, the network needs both INTERNET and VALIDATED, so a connection
            // that the system has not validated counts as offline.
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } else {
            // Before API 23, only the deprecated NetworkInfo connected state is checked, with no
            // validation.
            @Suppress("DEPRECATION")
            val info = manager.activeNetworkInfo
            info != null && info.isConnected
        }
    }

    /** True when there is no validated internet connection. */
    fun isOfflineForRegionalFallback(context: Context): Boolean = !hasInternet(context)
}
