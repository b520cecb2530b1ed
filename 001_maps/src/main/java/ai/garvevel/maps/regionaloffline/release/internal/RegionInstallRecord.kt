/*
 * Immutable record of one installed region: version, tar records by key, last error, detail JSON,
 * and source id.
 */
package ai.garvevel.maps.regionaloffline.release.internal

data class RegionInstallRecord(
    val regionId: Int,
    val installedAt: Long,
    val regionVersion: String?,
    val tars: Map<String, TarInstallRecord>,
    val lastError: String?,
    val lastDetailJson: String?,
    val dataSourceId: Int = TileServerDataSource.dataSourceId,
)
