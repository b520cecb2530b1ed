/*
 * Two list tabs: the region catalog and the downloaded regions.
 */
package ai.garvevel.maps.regionaloffline.release_v2.internal

internal enum class RegionListTab {
    CATALOG,
    DOWNLOADED,
}
