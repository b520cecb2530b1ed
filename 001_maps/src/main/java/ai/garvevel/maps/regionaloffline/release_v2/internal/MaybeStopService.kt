package ai.garvevel.maps.regionaloffline.release_v2.internal

import ai.garvevel.maps.regionaloffline.release_v2.client.DownloadForegroundHook
import kotlinx.coroutines.delay

// Polls up to 20 times, 100 ms apart, until the foreground service is established, then stops it
// unless work is running or queued again.
internal suspend fun maybeStopService(hook: DownloadForegroundHook) {
    // At most 20 polls 100 ms apart, about 2 seconds; if never established, the service is left
    // running.
    repeat(20) {
        delay(100)
        val anyRunning = DownloadOrchestrator.runningJobs.isNotEmpty()
        val anyQueued = DownloadOrchestrator.records.values.any { it.state == DownloadTaskState.QUEUED }
        // Checked before the foreground test on every poll, so work queued during the wait keeps
        // the service alive.
        if (anyRunning || anyQueued) return
        if (hook.isForegroundEstablished()) {
            hook.stopForegroundService(DownloadOrchestrator.appContext)
            return
        }
    }
}
