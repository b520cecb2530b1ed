/*
 * Holds one installed region's summary: identity, package count, total bytes, optional version,
 * tar check flag and data source.
 */
package ai.garvevel.maps.regionaloffline.release.internal

internal data class InstalledRegionSummary(
    val regionId: Int,
    val displayName: String,
    val packageCount: Int,
    val totalBytes: Long,
    val regionVersion: String?,
    val allTarsOk: Boolean,
    val dataSourceId: Int,
    val dataSourceLabel: String,
)
