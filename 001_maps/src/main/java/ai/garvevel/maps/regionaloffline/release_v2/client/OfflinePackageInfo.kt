package ai.garvevel.maps.regionaloffline.release_v2.client

/**
 * 离线区域下载所需的包元信息。
 */
data class OfflinePackageInfo(
    val tarName: String,
    val version: String,
    val tarSize: Long,
    val timestamp: Long?,
    val minZoom: Int,
    val maxZoom: Int
) {
    /**
     * 返回去掉压缩和 tar 后缀后的包名主干。
     */
    val stem: String
        get() = tarName
            .removeSuffix(".gz")
            .removeSuffix(".GZ")
            .removeSuffix(".tar")
            .removeSuffix(".TAR")
}
