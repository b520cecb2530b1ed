/*
 * Snapshot of one region's download state and byte counts; updatedAt defaults to construction
 * time.
 */
package ai.garvevel.maps.regionaloffline

data class RegionalDownloadProgress(
    val regionId: Int,
    val state: RegionalDownloadTaskState,
    val aggregateDownloadedBytes: Long,
    val totalBytes: Long,
    val currentTarName: String?,
    val lastError: String?,
    val updatedAt: Long = System.currentTimeMillis()
) {
    /**
     * Division truncates, so 250 of 1000 bytes gives 25; a zero or negative total gives 0, and an
     * overshoot is clamped to 100.
     */
    val percent: Int
        get() = if (totalBytes <= 0L) 0 else ((aggregateDownloadedBytes * 100L) / totalBytes).toInt().coerceIn(0, 100)
}
