/*
 * Fetches a region's detail and JSON, then enqueues its download on the main thread, logging
 * whether it was enqueued or failed.
 */
package ai.garvevel.maps.regionaloffline.client

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import timber.log.Timber

internal suspend fun LegacyRegionalOfflineClient.downloadRegion(regionId: Int, clearBefore: Boolean): Result<Unit> {
        Timber.tag("RegionalOfflineClient").i("download start region=%d clearBefore=%s", regionId, clearBefore)
        return manager.fetchRegionDetailWithJson(regionId).mapCatching { (detail, json) ->
            withContext(Dispatchers.Main) {
                manager.enqueueDownload(regionId, detail, json, clearBefore)
            }
        }.also { result ->
            result.onSuccess { Timber.tag("RegionalOfflineClient").i("download enqueued region=%d", regionId) }
            result.onFailure { Timber.tag("RegionalOfflineClient").w(it, "download failed region=%d", regionId) }
        }
}
