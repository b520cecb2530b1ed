package ai.garvevel.maps.regionaloffline.release.client

import ai.garvevel.maps.regionaloffline.release.internal.TileServerDataSource
import ai.garvevel.maps.storage.FileSource
import ai.garvevel.maps.style.NGLWellKnownTileServer

import android.content.Context

import java.io.File

/**
 * Configuration for regional offline download + cache paths.
 *
 * @property mapsBaseUrl Maps API root URL, e.g. `https://<host>/maps`.
 * @property dataSourceId Tile server data source id; must be 1 or 2.
 */
data class RegionalOfflineConfig(
    val mapsBaseUrl: String,
    val dataSourceId: Int,
) {
    /**
     * Every factory goes through this check, so a tile server mapping outside 1 or 2 fails
     * construction with IllegalArgumentException instead of producing a config.
     */
    init {
        require(dataSourceId == TileServerDataSource.TOMTOM || dataSourceId == TileServerDataSource.NB_MAP_TILE) { "dataSourceId must be 1 or 2" }
    }

    /**
     * The factories default mapsBaseUrl to DEFAULT_MAPS_BASE_URL; pass another root explicitly to
     * target a different host.
     */
    companion object {
        /** Default maps root. */
        const val DEFAULT_MAPS_BASE_URL = "http://203.0.113.10:18092/maps"

        /** Static maps root for the HK data set. */
        const val MAPS_BASE_URL_STATIC_OREGON_DAOTY_HK =
            "https://cdn.example/hk/data/2026060801/maps"

        /**
         * Uses the data source of the current tile server and default [mapsBaseUrl].
         */
        fun fromCurrentTileServer(
            mapsBaseUrl: String = DEFAULT_MAPS_BASE_URL,
        ): RegionalOfflineConfig = RegionalOfflineConfig(
            mapsBaseUrl = mapsBaseUrl,
            dataSourceId = TileServerDataSource.dataSourceId,
        )

        /**
         * Maps a NGL tile server enum to a [RegionalOfflineConfig] for the given host.
         */
        fun fromTileServer(
            tileServer: NGLWellKnownTileServer,
            mapsBaseUrl: String = DEFAULT_MAPS_BASE_URL,
        ): RegionalOfflineConfig = RegionalOfflineConfig(
            mapsBaseUrl = mapsBaseUrl,
            dataSourceId = TileServerDataSource.fromTileServer(tileServer),
        )

        /** Resources cache path as reported by [FileSource.getResourcesCachePath]. */
        fun resourcesCachePath(context: Context): File = File(FileSource.getResourcesCachePath(context))
    }
}
