/*
 * Turns the active well-known tile server into an integer data source id, then builds a query
 * parameter, a display label and a directory name from that id. The id is read again from Garvevel
 * on every access, so each derived value follows the current server.
 */
package ai.garvevel.maps.regionaloffline.release.internal

import ai.garvevel.maps.Garvevel
import ai.garvevel.maps.style.NGLWellKnownTileServer

/**
 * Nominal traffic source = active [Garvevel.getWellKnownTileServer] (runtime).
 */
internal object TileServerDataSource {
    const val TOMTOM = 1
    const val NB_MAP_TILE = 2

    /** All known data source ids. */
    val allDataSourceIds: IntArray = intArrayOf(TOMTOM, NB_MAP_TILE)

    val dataSourceId: Int
        get() = fromTileServer(Garvevel.getWellKnownTileServer())

    /**
     * There is no else branch, so a new server value needs its own case here.
     */
    fun fromTileServer(tileServer: NGLWellKnownTileServer): Int =
        when (tileServer) {
            NGLWellKnownTileServer.NGLTomTom -> TOMTOM
            NGLWellKnownTileServer.NGLMapTiler -> NB_MAP_TILE
        }

    /**
     * For example, with NGLTomTom active this yields data_source=1.
     */
    fun queryParam(): String = "data_source=$dataSourceId"

    fun displayLabel(): String = displayLabelForId(dataSourceId)

    fun displayLabelForId(id: Int): String =
        when (id) {
            TOMTOM -> "TomTom (data_source=1)"
            NB_MAP_TILE -> "NBMapTile / MapTiler (data_source=2)"
            else -> "data_source=$id"
        }

    /** Per-data-source install directory name, e.g. ds1 and ds2. */
    fun dsDirName(dataSourceId: Int): String = "ds$dataSourceId"
}
