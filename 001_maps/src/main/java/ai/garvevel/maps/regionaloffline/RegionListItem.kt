/*
 * Holds one region's id, name, admin-level labels, total size, tile count, optional version and
 * timestamp.
 */
package ai.garvevel.maps.regionaloffline

data class RegionListItem(
    val regionId: Int,
    val name: String,
    val adminL0: String,
    val adminL1: String,
    val adminL3: String,
    val version: String?,
    val totalSize: Long,
    val tileCount: Int,
    val timestamp: Long?
)
