/*
 * Holds the region catalog, the installed region summaries and three readiness flags (ambient,
 * glyphs, styles) together as one value.
 */
package ai.garvevel.maps.regionaloffline.release.client

import ai.garvevel.maps.regionaloffline.release.internal.InstalledRegionSummary
import ai.garvevel.maps.regionaloffline.release.internal.RegionListItem

data class OfflineRegionSnapshot(
    val catalog: List<RegionListItem>,
    val installed: List<InstalledRegionSummary>,
    val ambientReady: Boolean,
    val glyphsReady: Boolean,
    val stylesReady: Boolean
)
