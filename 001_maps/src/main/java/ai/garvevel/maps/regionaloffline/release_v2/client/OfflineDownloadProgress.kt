/*
 * Turns internal download progress into a public snapshot. It renames fields and translates the
 * internal state through OfflineDownloadState.from.
 */
package ai.garvevel.maps.regionaloffline.release_v2.client

import ai.garvevel.maps.regionaloffline.release_v2.internal.DownloadProgress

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
     * Values are copied as given: percent is not recomputed from the byte counts, and
     * downloadedBytes is the aggregate count across packages.
     */
    internal fun from(source: DownloadProgress): OfflineDownloadProgress {
      return OfflineDownloadProgress(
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
}
