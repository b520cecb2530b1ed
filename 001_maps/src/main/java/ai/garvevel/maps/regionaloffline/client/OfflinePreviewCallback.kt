/*
 * Receives either the ready preview map or the error that prevented it.
 */
package ai.garvevel.maps.regionaloffline.client

import ai.garvevel.maps.core.GarvevelMap

interface OfflinePreviewCallback {
    fun onReady(map: GarvevelMap)

    fun onError(error: OfflineRegionError)
}
