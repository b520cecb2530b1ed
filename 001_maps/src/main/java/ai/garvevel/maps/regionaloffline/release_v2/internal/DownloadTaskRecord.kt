/*
 * Holds one region's saved download task: its state, the tar files finished so far and its byte
 * progress, as DownloadQueueStore writes and reads it.
 */
package ai.garvevel.maps.regionaloffline.release_v2.internal

internal data class DownloadTaskRecord(
    val regionId: Int,
    val dataSourceId: Int = TileServerDataSource.dataSourceId,
    val state: DownloadTaskState,
    val clearBefore: Boolean,
    val detailJson: String,
    val currentTarIndex: Int = 0,
    val completedTarNames: List<String> = emptyList(),
    val aggregateDownloadedBytes: Long = 0L,
    val totalBytes: Long,
    val lastError: String? = null,
    val updatedAt: Long,
)
