/*
 * Converts the download layer's RegionalDownloadProgress into a client-facing value, copying each
 * field under a client name and translating the task state through OfflineDownloadState.from.
 */
package ai.garvevel.maps.regionaloffline.client

import ai.garvevel.maps.regionaloffline.RegionalDownloadProgress

data class OfflineDownloadProgress(
    val regionId: Int,
    val state: OfflineDownloadState,
    val downloadedBytes: Long,
    val totalBytes: Long,
    val currentPackageName: String?,
    val errorMessage: String?,
    val percent: Int
) {
    companion object {
        /**
         * Byte counts and percent pass through unchanged, and downloadedBytes takes the aggregate
         * count rather than a per-package one.
         */
        fun from(source: RegionalDownloadProgress): OfflineDownloadProgress =
            OfflineDownloadProgress(
                regionId = source.regionId,
                state = OfflineDownloadState.from(source.state),
                downloadedBytes = source.aggregateDownloadedBytes,
                totalBytes = source.totalBytes,
                currentPackageName = source.currentTarName,
                errorMessage = source.lastError,
                percent = source.percent
            )
    }
}
