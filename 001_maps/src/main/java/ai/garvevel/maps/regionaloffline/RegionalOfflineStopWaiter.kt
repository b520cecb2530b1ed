package ai.garvevel.maps.regionaloffline

import kotlinx.coroutines.delay

// Waits until the foreground service is established so it can be stopped, giving up
// as soon as work is running or queued again.
internal suspend fun stopServiceWhenIdle(hook: RegionalOfflineDownloadForegroundHook) {
    // Polls at most 20 times, 100 ms apart, so gives up after about two seconds without stopping
    // the service.
    repeat(20) {
        delay(100)
        val active = RegionalOfflineDownloadOrchestrator.runningJobs.isNotEmpty()
        val queued = RegionalOfflineDownloadOrchestrator.records.values.any { it.state == RegionalDownloadTaskState.QUEUED }
        // New or queued work keeps the service alive, so waiting ends without stopping it.
        if (active || queued) {
            return
        }
        if (hook.isForegroundEstablished()) {
            hook.stopForegroundService(RegionalOfflineDownloadOrchestrator.appContext)
            return
        }
    }
}
