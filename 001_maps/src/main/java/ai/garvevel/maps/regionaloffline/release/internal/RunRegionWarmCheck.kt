/*
 * Decides how one region's task goes on once its download record is in hand. If the preview
 * display is already warmed, the task is finalized as completed at full progress. Otherwise the
 * record enters the offline-display preparation state, is saved for FIFO processing and published.
 */
package ai.garvevel.maps.regionaloffline.release.internal

import ai.garvevel.maps.regionaloffline.release.resources.PreviewDisplayWarmStore

internal class RunRegionWarmCheck(
    private val latest: DownloadTaskRecord,
    private val dataSourceId: Int,
    private val regionId: Int,
    private val key: DownloadOrchestrator.TaskKey,
) {
    suspend operator fun invoke() {
        // Floors the total at 1, so a record with zero or negative totalBytes still gets a
        // positive full-progress value.
        val total = latest.totalBytes.coerceAtLeast(1L)
        if (PreviewDisplayWarmStore.isRegionWarmed(DownloadOrchestrator.appContext, dataSourceId, regionId)) {
            DownloadOrchestrator.finalizeCompleted(
                key,
                latest.copy(aggregateDownloadedBytes = total, totalBytes = total),
            )
            return
        }
        val prep =
            latest.copy(
                state = DownloadTaskState.PREPARING_OFFLINE_DISPLAY,
                errorMessage = null,
                aggregateDownloadedBytes = total * DownloadProgress.TAR_PHASE_MAX_PERCENT / 100,
                totalBytes = total,
                updatedAt = System.currentTimeMillis(),
            )
        DownloadOrchestrator.saveRecord(prep, enqueueFifo = true)
        DownloadOrchestrator.publishIfActive(
            key,
            DownloadTaskState.PREPARING_OFFLINE_DISPLAY,
            prep.aggregateDownloadedBytes,
            total,
            null,
            null,
        )
    }
}
