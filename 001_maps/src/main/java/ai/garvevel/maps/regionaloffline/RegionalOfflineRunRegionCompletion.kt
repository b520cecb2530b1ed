package ai.garvevel.maps.regionaloffline

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Order matters: publish completion, drop the record, persist without it, then announce removal.
 */
internal suspend fun completeRegionRun(
    key: RegionalOfflineDownloadOrchestrator.TaskKey,
    checkpoint: RegionalDownloadTaskRecord,
    regionId: Int,
    dataSourceId: Int,
) {
    // Downloaded and total bytes are both totalBytes, so listeners see the run at full progress.
    RegionalOfflineDownloadOrchestrator.publishIfActive(
        key,
        RegionalDownloadTaskState.COMPLETED,
        checkpoint.totalBytes,
        checkpoint.totalBytes,
        null,
        null,
    )
    RegionalOfflineDownloadOrchestrator.records.remove(key)
    // Persisting touches storage, so it runs on the IO dispatcher.
    withContext(Dispatchers.IO) {
        RegionalOfflineDownloadOrchestrator.persistForSource(dataSourceId)
    }
    RegionalOfflineDownloadOrchestrator.publishRemoveIfActive(regionId)
}
