/*
 * Selects between the two region list tabs, catalog and downloaded.
 */
package ai.garvevel.maps.regionaloffline.release.internal

enum class RegionListTab {
    CATALOG,
    DOWNLOADED,
}
