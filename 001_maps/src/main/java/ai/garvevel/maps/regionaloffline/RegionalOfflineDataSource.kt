package ai.garvevel.maps.regionaloffline

import ai.garvevel.maps.Garvevel
import ai.garvevel.maps.style.NGLWellKnownTileServer

/**
 * data_source: 1 = TomTom, 2 = NBMapTile
 */
object RegionalOfflineDataSource {

    /**
     * These values are written into directory names and the data_source query parameter, so
     * changing them orphans existing on-disk data and changes requests.
     */
    const val TOMTOM = 1
    const val NB_MAP_TILE = 2

    /** All data source ids this build knows about. */
    val allDataSourceIds: IntArray = intArrayOf(TOMTOM, NB_MAP_TILE)

    /**
     * Per-source directory name, for example 2 gives "ds2"; the migration expects TOMTOM data
     * under "ds1".
     */
    fun dsDirName(dataSourceId: Int): String = "ds$dataSourceId"

    /**
     * Derive the regional offline data source from the given SDK tile server.
     */
    fun fromTileServer(tileServer: NGLWellKnownTileServer): Int = when (tileServer) {
        // The when has no else branch, so adding a tile server constant makes this a compile error
        // until it is mapped.
        NGLWellKnownTileServer.NGLTomTom -> TOMTOM
        NGLWellKnownTileServer.NGLMapTiler -> NB_MAP_TILE
    }

    /**
     * Current SDK tile server mapped into the regional offline data source id.
     */
    val dataSourceId: Int
        get() = fromTileServer(Garvevel.getWellKnownTileServer())

    /** Query parameter for the current data source. */
    fun queryParam(): String = "data_source=$dataSourceId"

    /**
     * Reads the tile server again on each call, so the label tracks the current SDK setting.
     */
    fun displayLabel(): String = displayLabelForId(dataSourceId)

    /**
     * Unknown ids still get a label instead of throwing, unlike the config's require check.
     */
    fun displayLabelForId(id: Int): String = when (id) {
        TOMTOM -> "TomTom (data_source=1)"
        NB_MAP_TILE -> "NBMapTile / MapTiler (data_source=2)"
        else -> "data_source=$id"
    }
}
