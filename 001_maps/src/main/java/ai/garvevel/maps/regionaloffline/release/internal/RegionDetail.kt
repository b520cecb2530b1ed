package ai.garvevel.maps.regionaloffline.release.internal

/**
 * Region detail returned by the regional detail API.
 */
data class RegionDetail(
  val regionId: Int,
  val version: String?,
  val country: String?,
  val adminL1: String?,
  val adminL2: String?,
  val adminL3: String?,
  val timestamp: Long?,
  val totalSize: Long,
  val tarList: List<TarInfo>,
)
