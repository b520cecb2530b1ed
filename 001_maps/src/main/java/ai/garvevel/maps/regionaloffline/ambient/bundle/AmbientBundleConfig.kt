package ai.garvevel.maps.regionaloffline.ambient.bundle

import ai.garvevel.maps.regionaloffline.ambient.catalog.AmbientDataSource

/**
 * Configuration for downloading and importing a server-exported Ambient cache bundle.
 *
 * @param dataSourceId 1 or 2
 * @param manifestUrl URL to download the bundle manifest JSON
 * @param bundleUrl URL to download the bundle
 * @param bundleVersion Expected bundle version
 */
public data class AmbientBundleConfig(
    val dataSourceId: Int,
    val manifestUrl: String,
    val bundleUrl: String,
    val bundleVersion: String
) {
    /**
     * Constructing a config with any other data source id throws IllegalArgumentException, so
     * invalid ids never reach the importer.
     */
    init {
        require(dataSourceId == AmbientDataSource.TOMTOM || dataSourceId == AmbientDataSource.NB_MAP_TILE) {
            "dataSourceId must be 1 or 2"
        }
        // Whitespace-only strings count as blank here, so a config holding "  " for a URL or
        // version is rejected as well.
        require(manifestUrl.isNotBlank() && bundleUrl.isNotBlank() && bundleVersion.isNotBlank())
    }
}
