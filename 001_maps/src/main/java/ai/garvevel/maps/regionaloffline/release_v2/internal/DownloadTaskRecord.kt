package ai.garvevel.maps.regionaloffline.release_v2.internal

internal data class DownloadTaskRecord(
    val regionId: Int,
    val dataSourceId: Int = TileServerDataSource.dataSourceId,
    val state: DownloadTaskState,
    val clearBefore: Boolean,
    val detailJson: String,
    val currentTarIndex: Int,
    val completedTarNames: List<String>,
    val aggregateDownloadedBytes: Long,
    val totalBytes: Long,
    val lastError: String?,
    val updatedAt: Long,
)
