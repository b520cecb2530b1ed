/*
 * Deprecated switch for regional pack previews that turns the map's cache-only tile fetching on or
 * off for regional offline tiles. It logs each change under the "RegionalOfflineClient" tag.
 */
package ai.garvevel.maps.regionaloffline

import ai.garvevel.maps.core.GarvevelMap
import timber.log.Timber

@Deprecated(
    message = "Legacy preview helper. Use release RegionalOfflineClient.bindPreview.",
    replaceWith = ReplaceWith("RegionalOfflineClient.bindPreview", "ai.garvevel.maps.regionaloffline.release.client.RegionalOfflineClient"),
)
object RegionalOfflinePreviewMode {

    private const val TAG = "RegionalOfflineClient"

    /**
     * The flag stays set on that map until disable is called.
     */
    fun enableForRegionalPackPreview(map: GarvevelMap) {
        map.setRegionalOfflineTileFetchCacheOnly(true)
        Timber.tag(TAG).d("cacheOnlyPreview enabled (regional tiles: local SQLite only)")
    }

    fun disable(map: GarvevelMap) {
        map.setRegionalOfflineTileFetchCacheOnly(false)
        Timber.tag(TAG).d("cacheOnlyPreview disabled")
    }
}
