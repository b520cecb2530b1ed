/*
 * Holds one region's download queue entry: its state, tar index and byte progress, completed tar
 * names, last error and update time.
 */
package ai.garvevel.maps.regionaloffline.release_v2.client

data class OfflineQueueRecord(
    val regionId: Int,
    val dataSource: OfflineDataSource,
    val state: OfflineDownloadState,
    val clearBefore: Boolean,
    val detailJson: String,
    val currentTarIndex: Int,
    val completedTarNames: List<String>,
    val downloadedBytes: Long,
    val totalBytes: Long,
    val lastError: String?,
    val updatedAt: Long
)
