package ai.garvevel.maps.regionaloffline.ambient.seeder.warm

/** Why a region was chosen during catalog planning. */
enum class AmbientWarmPickReason {
    /**
     * Chosen so that a country gets at least one region.
     */
    COUNTRY_COVERAGE,
    /**
     * Chosen as the largest region within its province.
     */
    PROVINCE_LARGEST,
}
