package ai.garvevel.maps.regionaloffline.release_v2.internal

import kotlin.ranges.coerceAtLeast

internal fun runRegionCompletion(latest: DownloadTaskRecord, key: DownloadOrchestrator.TaskKey) {
    // A total of 0 becomes 1, so the completed record always reports downloaded equal to a
    // positive total.
    val finalTotal = latest.totalBytes.coerceAtLeast(1L)
    DownloadOrchestrator.finalizeCompleted(key, latest.copy(totalBytes = finalTotal, downloadedBytes = finalTotal))
}
