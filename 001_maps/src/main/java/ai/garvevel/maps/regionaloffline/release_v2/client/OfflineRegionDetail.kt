package ai.garvevel.maps.regionaloffline.release_v2.client

/** Offline region metadata and its packages. */
data class OfflineRegionDetail(
    val regionId: Int,
    val version: String?,
    val country: String?,
    val adminL1: String?,
    val adminL2: String?,
    val adminL3: String?,
    val timestamp: Long?,
    val totalSize: Long,
    val packages: List<OfflinePackageInfo>
)
