package ai.garvevel.maps.regionaloffline.client

/**
 * Download progress listener.
 *
 * Map of region id to facade progress.
 */
interface OfflineDownloadProgressListener {
    /**
     * Keys are region ids; each value's regionId matches its key.
     */
    fun onProgress(progressByRegionId: Map<Int, OfflineDownloadProgress>)
}
