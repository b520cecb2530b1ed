/*
 * Switches the map's regional offline tile fetch between cache-only and normal; each call sets
 * just that one flag.
 */
package ai.garvevel.maps.regionaloffline.ambient.seeder.warm

import ai.garvevel.maps.core.GarvevelMap

internal object AmbientWarmCacheOnlyMode {

    fun enable(map: GarvevelMap) {
        map.setRegionalOfflineTileFetchCacheOnly(true)
    }

    fun disable(map: GarvevelMap) {
        map.setRegionalOfflineTileFetchCacheOnly(false)
    }
}
