package ai.garvevel.maps.regionaloffline.release.client

import ai.garvevel.maps.regionaloffline.release.internal.RegionDetail

/**
 * Passes clearBefore through unchanged to the session's enqueue.
 */
private suspend fun enqueueRegionDownload(
    client: RegionalOfflineClient,
    regionId: Int,
    detail: RegionDetail,
    json: String,
    clearBefore: Boolean
) {
    client.session.enqueueDownload(regionId, detail, json, clearBefore)
}
