/*
 * Bundles a region's id, country, province, display name and total size with an
 * AmbientWarmPickReason.
 */
package ai.garvevel.maps.regionaloffline.ambient.seeder.warm

data class AmbientWarmRegionPick(
    val regionId: Int,
    val country: String,
    val province: String,
    val displayName: String,
    val totalSize: Long,
    val reason: AmbientWarmPickReason
)
