package ai.garvevel.maps.regionaloffline

import ai.garvevel.maps.storage.FileSource
import ai.garvevel.maps.style.NGLWellKnownTileServer
import android.content.Context
import java.io.File

/**
 * Regional offline config.
 *
 * `dataSourceId` must be one of the known regional offline sources:
 * - `NGLTomTom` -> `dataSourceId = 1`
 * - `NGLMapTiler` -> `dataSourceId = 2`
 *
 * `mapsBaseUrl` is the base URL of the regional offline package host.
 */

    @Deprecated("Legacy Regional Offline config. Use release.client.RegionalOfflineConfig.", ReplaceWith("RegionalOfflineConfig", "ai.garvevel.maps.regionaloffline.release.client.RegionalOfflineConfig"))
data class RegionalOfflineConfig(
    val mapsBaseUrl: String,
    val dataSourceId: Int,
) {
    /**
     * Both factory defaults fall back to DEFAULT_MAPS_BASE_URL; only the source id differs between
     * them. fromCurrentTileServer reads the SDK tile server at call time, so a later tile server
     * change does not update an existing config.
     */
    companion object {
        /** Static package directory for the Hong Kong data set. */
        const val MAPS_BASE_URL_STATIC_OREGON_DAOTY_HK: String =
            "https://static-packages.example/region-hk/data/2026060801/maps"

        /**
         * Default package host used when none is given.
         */
        const val DEFAULT_MAPS_BASE_URL: String = "http://203.0.113.10:18092/maps"

        /**
         * Read the current SDK tile server and convert it to a regional offline source id.
         */
        fun fromCurrentTileServer(
            mapsBaseUrl: String = DEFAULT_MAPS_BASE_URL,
        ): RegionalOfflineConfig =
            RegionalOfflineConfig(mapsBaseUrl = mapsBaseUrl, dataSourceId = RegionalOfflineDataSource.dataSourceId)

        /**
         * Explicitly choose which tile server this regional offline config should follow.
         */
        fun fromTileServer(
            tileServer: NGLWellKnownTileServer,
            mapsBaseUrl: String = DEFAULT_MAPS_BASE_URL,
        ): RegionalOfflineConfig =
            RegionalOfflineConfig(mapsBaseUrl = mapsBaseUrl, dataSourceId = RegionalOfflineDataSource.fromTileServer(tileServer))

        /**
         * Directory backing the SDK's resources cache.
         */
        fun resourcesCachePath(context: Context): File =
            File(FileSource.getResourcesCachePath(context))
    }

    /**
     * Rejects any id other than TOMTOM (1) or NB_MAP_TILE (2), so construction fails fast with
     * IllegalArgumentException instead of building paths or query strings for an unknown source.
     */
    init {
        require(dataSourceId == RegionalOfflineDataSource.TOMTOM
            || dataSourceId == RegionalOfflineDataSource.NB_MAP_TILE
        ) { "dataSourceId must be 1 or 2" }
    }
}
