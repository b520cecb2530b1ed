package ai.garvevel.maps.regionaloffline.release.client

/**
 * Forwards preview errors to the same callback as a function value.
 */
private class BindPreviewOnError(
    private val callback: OfflinePreviewCallback
) : (OfflineRegionError) -> Unit {
    override fun invoke(error: OfflineRegionError) = callback.onError(error)
}
