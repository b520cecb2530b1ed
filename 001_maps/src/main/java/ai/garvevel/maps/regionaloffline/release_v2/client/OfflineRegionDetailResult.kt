/*
 * Pairs an optionally parsed region detail with its optional raw JSON text.
 */
package ai.garvevel.maps.regionaloffline.release_v2.client

data class OfflineRegionDetailResult(
    val detail: OfflineRegionDetail?,
    val detailJson: String?
)
