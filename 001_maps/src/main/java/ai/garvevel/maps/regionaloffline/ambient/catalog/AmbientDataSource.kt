package ai.garvevel.maps.regionaloffline.ambient.catalog

import ai.garvevel.maps.Garvevel
import ai.garvevel.maps.style.NGLWellKnownTileServer

/**
 * Ambient offline numeric `data_source`, derived from the configured `NGLWellKnownTileServer`.
 *
 * - **1 TomTom**: `data_source=1`
 * - **2 NBMapTile (MapTiler-backed)**: `data_source=2`
 */
object AmbientDataSource {

    const val TOMTOM = 1

    const val NB_MAP_TILE = 2

    private val allDataSourceIds = intArrayOf(TOMTOM, NB_MAP_TILE)

    /**
     * Reads the tile server configured on Garvevel at each call, so changing the server changes
     * every derived id, query param and label.
     */
    fun getDataSourceId(): Int = fromTileServer(Garvevel.getWellKnownTileServer())

    fun fromTileServer(tileServer: NGLWellKnownTileServer): Int =
        when (tileServer) {
            NGLWellKnownTileServer.NGLTomTom -> TOMTOM
            NGLWellKnownTileServer.NGLMapTiler -> NB_MAP_TILE
        }

    fun queryParam(): String = "data_source=${getDataSourceId()}"

    fun displayLabel(): String = displayLabelForId(getDataSourceId())

    fun displayLabelForId(id: Int): String =
        when (id) {
            TOMTOM -> "TomTom (data_source=1)"
            NB_MAP_TILE -> "NBMapTile / MapTiler (data_source=2)"
            else -> "data_source=$id"
        }

    /**
     * Example: id 2 gives the directory name "ds2".
     */
    fun dsDirName(dataSourceId: Int): String = "ds$dataSourceId"

    /**
     * Returns the backing array itself, so a caller writing into it changes the ids every later
     * caller sees.
     */
    fun getAllDataSourceIds(): IntArray = allDataSourceIds
}
