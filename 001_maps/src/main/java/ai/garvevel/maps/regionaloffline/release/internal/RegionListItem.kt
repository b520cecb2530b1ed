/*
 * One region list entry; version and timestamp are null when the response omits them.
 */
package ai.garvevel.maps.regionaloffline.release.internal

data class RegionListItem(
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
