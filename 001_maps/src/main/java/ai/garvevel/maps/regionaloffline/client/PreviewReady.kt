package ai.garvevel.maps.regionaloffline.client

import ai.garvevel.maps.core.GarvevelMap

/**
 * Forwards a ready preview map to the preview callback.
 */
private class PreviewReady(
    private val callback: OfflinePreviewCallback
) : (GarvevelMap) -> Unit {
    /**
     * Called once the preview map is ready; hands it straight to the callback.
     */
    override fun invoke(map: GarvevelMap) {
        callback.onReady(map)
    }
}
