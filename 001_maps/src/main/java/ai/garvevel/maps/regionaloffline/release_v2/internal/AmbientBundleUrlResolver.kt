/*
 * Builds the manifest and bundle download URLs, and the bundle version, for an ambient bundle from
 * a Maps base URL and a data-source id, and packs them into an AmbientBundleConfig in resolve.
 * Both URLs share one ambient directory and a file name carrying the id and that source's version,
 * so an unsupported id fails every call.
 */
package ai.garvevel.maps.regionaloffline.release_v2.internal

import ai.garvevel.maps.regionaloffline.ambient.bundle.AmbientBundleConfig

/**
 * Builds ambient-bundle URLs from the Maps base URL plus a data-source id.
 * Only data sources 1 and 2 are supported.
 */
internal object AmbientBundleUrlResolver {
    private const val TOMTOM_BUNDLE_VERSION = "1.0.0"
    private const val NB_MAP_TILE_BUNDLE_VERSION = "1.0.0"

    /**
     * trimEnd strips every trailing slash, so "m/" and "m" both give "m/ambient" with no doubled
     * slash.
     */
    private fun ambientDir(mapsBaseUrl: String): String =
        "${mapsBaseUrl.trimEnd('/')}/ambient"

    /**
     * Only the two TileServerDataSource constants map to a version; any other id throws
     * IllegalArgumentException, which manifestUrl, bundleUrl and resolve pass on to their callers.
     */
    fun bundleVersion(dataSourceId: Int): String = when (dataSourceId) {
        TileServerDataSource.TOMTOM -> TOMTOM_BUNDLE_VERSION
        TileServerDataSource.NB_MAP_TILE -> NB_MAP_TILE_BUNDLE_VERSION
        else -> throw IllegalArgumentException(
            "Unsupported dataSourceId=$dataSourceId (expected 1 or 2)"
        )
    }

    fun manifestUrl(mapsBaseUrl: String, dataSourceId: Int): String =
        "${ambientDir(mapsBaseUrl)}/ambient-ds$dataSourceId-${bundleVersion(dataSourceId)}.json"

    /**
     * The name matches manifestUrl's except for the ".db.gz" extension.
     */
    fun bundleUrl(mapsBaseUrl: String, dataSourceId: Int): String =
        "${ambientDir(mapsBaseUrl)}/ambient-ds$dataSourceId-${bundleVersion(dataSourceId)}.db.gz"

    fun resolve(mapsBaseUrl: String, dataSourceId: Int): AmbientBundleConfig =
        AmbientBundleConfig(
            dataSourceId = dataSourceId,
            manifestUrl = manifestUrl(mapsBaseUrl, dataSourceId),
            bundleUrl = bundleUrl(mapsBaseUrl, dataSourceId),
            bundleVersion = bundleVersion(dataSourceId),
        )
}
