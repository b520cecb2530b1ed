/*
 * Names the two tabs of the regional list: catalog and downloaded.
 */
package ai.garvevel.maps.regionaloffline

enum class RegionalListTab {
    CATALOG,
    DOWNLOADED,
}
