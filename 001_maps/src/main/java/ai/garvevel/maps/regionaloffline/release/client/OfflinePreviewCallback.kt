/*
 * Receives the outcome of an offline preview: either a ready map or an OfflineRegionError.
 */
package ai.garvevel.maps.regionaloffline.release.client

import ai.garvevel.maps.core.GarvevelMap

interface OfflinePreviewCallback {
    fun onReady(map: GarvevelMap)

    fun onError(error: OfflineRegionError)
}
