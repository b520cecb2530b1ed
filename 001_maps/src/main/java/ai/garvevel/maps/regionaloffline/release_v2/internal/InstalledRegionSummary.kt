/*
 * Holds what listInstalled reports for one installed region, including its source's display label.
 */
package ai.garvevel.maps.regionaloffline.release_v2.internal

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
