/*
 * Holds one region's catalog entry: id, names, admin areas, optional version and timestamp, byte
 * size and tile count.
 */
package ai.garvevel.maps.regionaloffline.release_v2.client

data class OfflineCatalogItem(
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
