/*
 * Describes one installed region: package count, total bytes, optional version, a flag for all
 * tars being OK, and the provider with its label.
 */
package ai.garvevel.maps.regionaloffline.release_v2.client

data class OfflineInstalledRegion(
  val regionId: Int,
  val displayName: String,
  val packageCount: Int,
  val totalBytes: Long,
  val regionVersion: String?,
  val allTarsOk: Boolean,
  val dataSource: OfflineDataSource,
  val dataSourceLabel: String,
)
