/*
 * Reports whether the active network declares internet capability, using network capabilities on
 * Android M and later and the older network info otherwise.
 */
package ai.garvevel.maps.regionaloffline.release.internal

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build

internal object NetworkConnectivity {
    fun hasInternet(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        // Any missing service, network or capabilities object yields false rather than an error.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val n = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(n) ?: return false
            return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }

        // Older devices only report whether the active network is connected.
        val info: NetworkInfo? = cm.activeNetworkInfo
        @Suppress("DEPRECATION")
        return info != null && info.isConnected
    }
}
