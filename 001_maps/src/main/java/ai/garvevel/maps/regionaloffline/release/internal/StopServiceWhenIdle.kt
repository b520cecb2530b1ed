package ai.garvevel.maps.regionaloffline.release.internal

import ai.garvevel.maps.regionaloffline.release.client.DownloadForegroundHook

import kotlinx.coroutines.delay

internal class StopServiceWhenIdle(private val hook: DownloadForegroundHook) {
    suspend operator fun invoke() {
        // Waits up to 20 polls for the foreground to be established; bails out as soon as work shows up.
        repeat(20) {
            // The 100 ms delay comes before each check, so the window is at most about two
            // seconds.
            delay(100)
            // Any running job, queued record or record preparing offline display means work
            // remains, so the service is left running.
            if (DownloadOrchestrator.runningJobs.isNotEmpty()) return
            val active =
                DownloadOrchestrator.records.values.any {
                    it.state == DownloadTaskState.QUEUED ||
                        it.state == DownloadTaskState.PREPARING_OFFLINE_DISPLAY
                }
            if (active) return
            // If the foreground never becomes established within 20 polls, the service is not
            // stopped here.
            if (hook.isForegroundEstablished()) {
                hook.stopForegroundService(DownloadOrchestrator.appContext)
                return
            }
        }
    }
}
