package ai.garvevel.maps.regionaloffline.ambient.seeder

import ai.garvevel.maps.regionaloffline.ambient.probe.AmbientProbeStatus

/**
 * Outcome of one data source in a seeder run, with the probe taken at verification.
 */
data class AmbientSeedResultSnapshot(
    val dataSourceId: Int,
    val success: Boolean,
    val partialFailure: Boolean,
    val warmPlanRegionCount: Int,
    val probe: AmbientProbeStatus,
)
