package ai.garvevel.maps.regionaloffline

/**
 * 区域离线基础数据的安装状态。
 */
data class RegionInstallRecord(
    val regionId: Int,
    val installedAt: Long,
    val regionVersion: String?,
    val tars: Map<String, TarInstallRecord>,
    val lastError: String?,
    /** 最近一次记录该区域的接口 detail（原始 JSON）。 */
    val lastDetailJson: String?,
    val dataSourceId: Int = RegionalOfflineDataSource.dataSourceId,
)
