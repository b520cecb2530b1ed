/*
 * Immutable value grouping one installed region's package count, total bytes, optional version,
 * tar status flag and data source.
 */
package ai.garvevel.maps.regionaloffline

data class RegionalInstalledSummary(
    val regionId: Int,
    val displayName: String,
    val packageCount: Int,
    val totalBytes: Long,
    val regionVersion: String?,
    val allTarsOk: Boolean,
    val dataSourceId: Int,
    val dataSourceLabel: String,
)
