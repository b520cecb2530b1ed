/*
 * Holds the region catalog, the installed summaries and whether preview styles are cached, as one
 * value.
 */
package ai.garvevel.maps.regionaloffline.client

import ai.garvevel.maps.regionaloffline.RegionListItem
import ai.garvevel.maps.regionaloffline.RegionalInstalledSummary

data class OfflineRegionSnapshot(
    val catalog: List<RegionListItem>,
    val installed: List<RegionalInstalledSummary>,
    val stylesReady: Boolean
)
