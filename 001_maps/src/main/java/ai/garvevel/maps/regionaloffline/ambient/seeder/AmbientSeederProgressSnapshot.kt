/*
 * Holds one progress view of a seeder run: progress for two data sources, whether a run is active,
 * and an optional warm plan for each source. initial() gives the idle state: TOMTOM and
 * NB_MAP_TILE progress entries, not running, no plans.
 */
package ai.garvevel.maps.regionaloffline.ambient.seeder

import ai.garvevel.maps.regionaloffline.ambient.catalog.AmbientDataSource
import ai.garvevel.maps.regionaloffline.ambient.seeder.warm.AmbientWarmPlan

data class AmbientSeederProgressSnapshot(
    val ds1: AmbientDataSourceProgress,
    val ds2: AmbientDataSourceProgress,
    val running: Boolean,
    val planDs1: AmbientWarmPlan? = null,
    val planDs2: AmbientWarmPlan? = null,
) {
    companion object {
        fun initial(): AmbientSeederProgressSnapshot = AmbientSeederProgressSnapshot(
            ds1 = AmbientDataSourceProgress(dataSourceId = AmbientDataSource.TOMTOM, name = "TomTom"),
            ds2 = AmbientDataSourceProgress(dataSourceId = AmbientDataSource.NB_MAP_TILE, name = "MapTiler"),
            running = false,
        )
    }
}
