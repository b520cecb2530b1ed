/*
 * Deprecated contract for starting and stopping a foreground service around downloads and for
 * reporting whether that service is established.
 */
package ai.garvevel.maps.regionaloffline

import android.content.Context

@Deprecated(
    message = "Legacy download foreground hook. Use release DownloadForegroundHook.",
    replaceWith = ReplaceWith(
        "DownloadForegroundHook",
        "ai.garvevel.maps.regionaloffline.release.client.DownloadForegroundHook",
    ),
)
interface RegionalOfflineDownloadForegroundHook {
    fun startForegroundService(context: Context)
    fun stopForegroundService(context: Context)
    fun isForegroundEstablished(): Boolean
}
