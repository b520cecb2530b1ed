package ai.garvevel.maps.regionaloffline.release.client

import ai.garvevel.maps.core.GarvevelMap

/**
 * Adapts the preview callback to a Kotlin function type so it can be passed where a lambda is
 * expected.
 */
private class BindPreviewOnReady(
    private val callback: OfflinePreviewCallback
) : (GarvevelMap) -> Unit {
    override fun invoke(map: GarvevelMap) {
        callback.onReady(map)
    }
}
