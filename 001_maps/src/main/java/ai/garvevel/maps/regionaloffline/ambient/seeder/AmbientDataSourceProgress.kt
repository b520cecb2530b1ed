package ai.garvevel.maps.regionaloffline.ambient.seeder

/**
 * Progress of one data source within a seeder run; a fresh entry is idle at 0 %.
 */
data class AmbientDataSourceProgress(
    val dataSourceId: Int,
    val name: String,
    val status: AmbientSeederStatus = AmbientSeederStatus.IDLE,
    val currentStep: AmbientSeederStep? = null,
    val stepProgressCurrent: Int = 0,
    val stepProgressTotal: Int = 0,
    val overallPercent: Int = 0,
    val lastError: String? = null,
    val message: String? = null,
    val warmPlanRegionCount: Int = 0,
    val currentWarmCountry: String? = null,
    val currentWarmRegionLabel: String? = null,
) {
    /** Provider name as given at construction. */
    val providerLabel: String
        get() = name
}
