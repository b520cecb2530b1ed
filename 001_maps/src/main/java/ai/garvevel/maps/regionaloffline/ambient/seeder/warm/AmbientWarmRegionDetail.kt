package ai.garvevel.maps.regionaloffline.ambient.seeder.warm

/**
 * Region detail payload.
 */
internal data class AmbientWarmRegionDetail(
    val regionId: Int,
    val version: String?,
    val totalSize: Long,
    val tarList: List<AmbientWarmTarInfo>
)
