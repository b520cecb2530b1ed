package ai.garvevel.maps.regionaloffline.ambient.seeder

import ai.garvevel.maps.regionaloffline.release_v2.client.RegionalOfflineConfig

/**
 * Settings of one seeder run; the warm defaults are those of the region selector.
 */
data class AmbientSeederConfig(
    /** Regional server root holding `{ds}/basic/regions.gz`, region details and packages. */
    val mapsBaseUrl: String = RegionalOfflineConfig.MAPS_BASE_URL_STATIC_OREGON_DAOTY_HK,
    /** Seed of the warm region plan; the same seed over the same catalog picks the same regions. */
    val warmSeed: Long = 20260618L,
    /** Upper bound of regions warmed per data source. */
    val maxWarmRegionsPerDs: Int = 30,
)
