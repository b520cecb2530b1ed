/*
 * Client-facing snapshot of one region's download progress. The companion's from builds it from
 * the internal DownloadProgress by renaming fields and mapping the state enum.
 */
package ai.garvevel.maps.regionaloffline.release.client

import ai.garvevel.maps.regionaloffline.release.internal.DownloadProgress

data class OfflineDownloadProgress(
    val regionId: Int,
    val state: OfflineDownloadState,
    val downloadedBytes: Long,
    val totalBytes: Long,
    val currentPackageName: String?,
    val errorMessage: String?,
    val percent: Int,
) {
    companion object {
        /**
         * Copies values one-to-one. aggregateDownloadedBytes becomes downloadedBytes,
         * currentTarName becomes currentPackageName, and lastError becomes errorMessage. percent
         * is taken as given rather than recomputed from the byte counts.
         */
        fun from(source: DownloadProgress): OfflineDownloadProgress =
            OfflineDownloadProgress(
                regionId = source.regionId,
                state = OfflineDownloadState.from(source.state),
                downloadedBytes = source.aggregateDownloadedBytes,
                totalBytes = source.totalBytes,
                currentPackageName = source.currentTarName,
                errorMessage = source.lastError,
                percent = source.percent,
            )
    }
}
