/*
 * Callback that receives progress snapshots keyed by region id, possibly covering several regions
 * at once.
 */
package ai.garvevel.maps.regionaloffline.release_v2.client

interface OfflineDownloadProgressListener {
  fun onDownloadProgress(progressByRegionId: Map<Int, OfflineDownloadProgress>)
}
