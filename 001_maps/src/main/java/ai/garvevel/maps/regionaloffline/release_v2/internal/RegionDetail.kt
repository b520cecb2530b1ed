/*
 * Holds a region's parsed metadata, its total size and the list of its tar packages.
 */
package ai.garvevel.maps.regionaloffline.release_v2.internal

internal data class RegionDetail(
    val regionId: Int,
    val version: String?,
    val country: String?,
    val adminL1: String?,
    val adminL2: String?,
    val adminL3: String?,
    val timestamp: Long?,
    val totalSize: Long,
    val tarList: List<TarInfo>
)
