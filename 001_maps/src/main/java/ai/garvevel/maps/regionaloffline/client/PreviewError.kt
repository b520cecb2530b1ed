package ai.garvevel.maps.regionaloffline.client

/**
 * Adapts an error lambda so preview failures reach the caller's callback.
 */
private class PreviewError(
    private val callback: OfflinePreviewCallback
) : (OfflineRegionError) -> Unit {
    override fun invoke(error: OfflineRegionError) {
        callback.onError(error)
    }
}
