/*
 * Lets the host app supply how the foreground service is started and stopped, and report whether
 * it is established.
 */
package ai.garvevel.maps.regionaloffline.release.client

import android.content.Context

/** 启动/结束 Foreground Service 的钩子。 */
interface DownloadForegroundHook {
    fun startForegroundService(context: Context)

    fun stopForegroundService(context: Context)

    fun isForegroundEstablished(): Boolean
}
