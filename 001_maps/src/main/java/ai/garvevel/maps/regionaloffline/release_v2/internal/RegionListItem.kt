/*
 * One region row from the list response; version and timestamp are null when missing.
 */
package ai.garvevel.maps.regionaloffline.release_v2.internal

internal data class RegionListItem(
    val regionId: Int,
    val name: String,
    val adminL0: String,
    val adminL1: String,
    val adminL3: String,
    val version: String?,
    val totalSize: Long,
    val tileCount: Int,
    val timestamp: Long?,
)
