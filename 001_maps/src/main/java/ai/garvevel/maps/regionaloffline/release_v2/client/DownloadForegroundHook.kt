package ai.garvevel.maps.regionaloffline.release_v2.client

import android.content.Context

/**
 * Optional hook for foreground download service integrations.
 */
interface DownloadForegroundHook {
    /** Starts the foreground download service. */
    fun startForegroundService(context: Context)

    /** Stops the foreground download service. */
    fun stopForegroundService(context: Context)

    /** True when the foreground service is established. */
    fun isForegroundEstablished(): Boolean
}
