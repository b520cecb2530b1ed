package ai.garvevel.maps.regionaloffline.release_v2.client

import ai.garvevel.maps.regionaloffline.ambient.bundle.AmbientBundleConfig
import ai.garvevel.maps.regionaloffline.release_v2.internal.AmbientBundleUrlResolver
import ai.garvevel.maps.storage.FileSource
import ai.garvevel.maps.style.NGLWellKnownTileServer

import android.content.Context

import java.io.File

/**
 * Configuration for regional offline: maps base URL and offline data source.
 */
data class RegionalOfflineConfig(
    val mapsBaseUrl: String = MAPS_BASE_URL_STATIC_OREGON_DAOTY_HK,
    /** Device data source used for offline resources. */
    val dataSource: OfflineDataSource,
) {
    /**
     * The factories differ only in how the data source is picked; every one keeps the given or
     * default maps base URL.
     */
    companion object {
        /** Default maps base URL of the static bundle tree. */
        const val MAPS_BASE_URL_STATIC_OREGON_DAOTY_HK: String =
            "https://static.tiles.example/offline/data/2026060801/maps"

        /**
         * Builds config from the data source the SDK is using right now.
         */
        fun fromCurrentTileServer(
            mapsBaseUrl: String = MAPS_BASE_URL_STATIC_OREGON_DAOTY_HK,
        ): RegionalOfflineConfig = RegionalOfflineConfig(
            mapsBaseUrl = mapsBaseUrl,
            dataSource = OfflineDataSource.current(),
        )

        fun fromTileServer(
            tileServer: NGLWellKnownTileServer,
            mapsBaseUrl: String = MAPS_BASE_URL_STATIC_OREGON_DAOTY_HK,
        ): RegionalOfflineConfig = RegionalOfflineConfig(
            mapsBaseUrl = mapsBaseUrl,
            dataSource = OfflineDataSource.fromTileServer(tileServer),
        )

        /**
         * @deprecated Prefer [fromCurrentTileServer] or [fromTileServer] with [OfflineDataSource] factories.
         */
        @Deprecated(
            message = "Use fromCurrentTileServer / fromTileServer with OfflineDataSource factories",
            replaceWith = ReplaceWith("RegionalOfflineConfig(mapsBaseUrl, OfflineDataSource.fromId(dataSourceId))"),
        )
        /**
         * Kept for callers holding a raw id; the id goes through OfflineDataSource.fromId, as the
         * replacement does.
         */
        fun fromDataSourceId(
            mapsBaseUrl: String,
            dataSourceId: Int,
        ): RegionalOfflineConfig = RegionalOfflineConfig(
            mapsBaseUrl = mapsBaseUrl,
            dataSource = OfflineDataSource.fromId(dataSourceId),
        )

        /** Resources cache root of [FileSource]. */
        fun resourcesCachePath(context: Context): File =
            File(FileSource.getResourcesCachePath(context))
    }

    /** Numeric id of [dataSource]. */
    @Deprecated(
        message = "Use dataSource",
        replaceWith = ReplaceWith("dataSource.id"),
    )
    /**
     * Derived on each read from dataSource, so it cannot disagree with it.
     */
    val dataSourceId: Int
        get() = dataSource.id

    /** Default ambient bundle for the active [dataSource]. */
    fun ambientBundleForActiveSource(): AmbientBundleConfig = ambientBundleFor(dataSource)

    /**
     * The bundle depends only on mapsBaseUrl and the source id, so two configs with equal values
     * resolve the same bundle.
     */
    fun ambientBundleFor(dataSource: OfflineDataSource): AmbientBundleConfig =
        AmbientBundleUrlResolver.resolve(mapsBaseUrl, dataSource.id)

    @Deprecated(
        message = "Use ambientBundleFor(OfflineDataSource)",
        replaceWith = ReplaceWith("ambientBundleFor(OfflineDataSource.fromId(dataSourceId))"),
    )
    /**
     * Same result as ambientBundleFor(OfflineDataSource.fromId(dataSourceId)).
     */
    fun ambientBundleFor(dataSourceId: Int): AmbientBundleConfig =
        ambientBundleFor(OfflineDataSource.fromId(dataSourceId))
}
