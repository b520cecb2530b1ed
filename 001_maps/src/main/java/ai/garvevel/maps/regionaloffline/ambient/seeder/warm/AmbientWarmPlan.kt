/*
 * Holds a catalog plan: region picks grouped by country, plus the source and limits used to build
 * it.
 */
package ai.garvevel.maps.regionaloffline.ambient.seeder.warm

data class AmbientWarmPlan(
    val dataSourceId: Int,
    val mapsBaseUrl: String,
    val seed: Long,
    val maxRegions: Int,
    val catalogTotal: Int,
    val countriesInCatalog: Int,
    val groups: List<AmbientWarmCountryGroup>,
) {
    /**
     * Flattened once at construction, in group order.
     */
    val allPicks: List<AmbientWarmRegionPick> =
        groups.flatMap { it.picks }

    val regionCount: Int get() = allPicks.size
}
