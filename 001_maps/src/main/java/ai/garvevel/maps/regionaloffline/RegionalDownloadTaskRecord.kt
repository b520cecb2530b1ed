/*
 * Record of one region's download task: its state, clear-before flag, detail JSON, current tar
 * index, finished tar names and byte totals, with the data source id defaulting to
 * RegionalOfflineDataSource's.
 */
package ai.garvevel.maps.regionaloffline

data class RegionalDownloadTaskRecord(
    val regionId: Int,
    val dataSourceId: Int = RegionalOfflineDataSource.dataSourceId,
    val state: RegionalDownloadTaskState,
    val clearBefore: Boolean,
    val detailJson: String,
    val currentTarIndex: Int,
    val completedTarNames: List<String>,
    val aggregateDownloadedBytes: Long,
    val totalBytes: Long,
    val lastError: String?,
    val updatedAt: Long
)
