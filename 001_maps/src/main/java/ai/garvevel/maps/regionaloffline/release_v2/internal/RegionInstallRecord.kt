/*
 * Holds what is kept about one installed region: install time, version, per-tar records, last
 * error and detail JSON.
 */
package ai.garvevel.maps.regionaloffline.release_v2.internal

internal data class RegionInstallRecord(
    val regionId: Int,
    val installedAt: Long,
    val regionVersion: String?,
    val tars: Map<String, TarInstallRecord>,
    val lastError: String?,
    val lastDetailJson: String?,
    val dataSourceId: Int = TileServerDataSource.dataSourceId,
)
