package ai.garvevel.maps.regionaloffline.release_v2.internal

import ai.garvevel.maps.Garvevel
import ai.garvevel.maps.style.NGLWellKnownTileServer

/**
 * `data_source` ids: 1 = TomTom, 2 = MapTiler/NBMapTile.
 *
 * Used as the query param `data_source=1|2` and for the on-disk `ds{id}` directory.
 */
internal object TileServerDataSource {

    const val TOMTOM = 1
    const val NB_MAP_TILE = 2

    /**
     * Order matches the numbered `ds{id}` directories; callers iterating all sources see TomTom
     * first.
     */
    val allDataSourceIds: IntArray = intArrayOf(TOMTOM, NB_MAP_TILE)

    /** Current SDK setting → default `data_source` param / on-disk directory. */
    val dataSourceId: Int
        get() = fromTileServer(Garvevel.getWellKnownTileServer())

    /**
     * Exhaustive `when` with no else: adding a tile server enum value fails compilation here until
     * it gets an id.
     */
    fun fromTileServer(tileServer: NGLWellKnownTileServer): Int =
        when (tileServer) {
            NGLWellKnownTileServer.NGLTomTom -> TOMTOM
            NGLWellKnownTileServer.NGLMapTiler -> NB_MAP_TILE
        }

    /** Query parameter fragment, e.g. `data_source=1`. */
    fun queryParam(): String = "data_source=$dataSourceId"

    /** Human-readable label for preview / logs. */
    fun displayLabel(): String = displayLabelForId(dataSourceId)

    /**
     * Unknown ids still get a label, so logs for a stray `ds{id}` directory stay readable.
     */
    fun displayLabelForId(id: Int): String =
        when (id) {
            TOMTOM -> "TomTom (data_source=$TOMTOM)"
            NB_MAP_TILE -> "NBMapTile / MapTiler (data_source=$NB_MAP_TILE)"
            else -> "data_source=$id"
        }

    /**
     * Example: id 2 gives "ds2". Changing this format orphans existing on-disk data.
     */
    fun dsDirName(dataSourceId: Int): String = "ds$dataSourceId"
}
