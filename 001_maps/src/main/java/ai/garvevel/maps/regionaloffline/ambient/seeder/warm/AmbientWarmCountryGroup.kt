package ai.garvevel.maps.regionaloffline.ambient.seeder.warm

/**
 * The picks of one country, in selection order.
 */
data class AmbientWarmCountryGroup(
    val country: String,
    val picks: List<AmbientWarmRegionPick>,
)
