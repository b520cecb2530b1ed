/*
 * One parsed list entry; version and timestamp are null when the response left them empty or
 * absent.
 */
package ai.garvevel.maps.regionaloffline.ambient.seeder.warm

internal data class AmbientWarmListItem(
    val regionId: Int,
    val name: String,
    val adminL0: String,
    val adminL1: String,
    val adminL3: String,
    val version: String?,
    val totalSize: Long,
    val timestamp: Long?,
)
