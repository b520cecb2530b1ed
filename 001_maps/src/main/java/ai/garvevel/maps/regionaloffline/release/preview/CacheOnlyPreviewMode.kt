package ai.garvevel.maps.regionaloffline.release.preview

import ai.garvevel.maps.core.GarvevelMap

internal object CacheOnlyPreviewMode {

    /**
     * Must be paired with disable when the preview is unbound.
     */
    fun enable(map: GarvevelMap) {
        map.setRegionalOfflineTileFetchCacheOnly(true)
    }

    fun disable(map: GarvevelMap) {
        map.setRegionalOfflineTileFetchCacheOnly(false)
    }
}
