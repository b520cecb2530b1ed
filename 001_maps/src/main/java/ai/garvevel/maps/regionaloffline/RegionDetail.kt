package ai.garvevel.maps.regionaloffline

/** Region detail including list of TAR packages and aggregate size. */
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
