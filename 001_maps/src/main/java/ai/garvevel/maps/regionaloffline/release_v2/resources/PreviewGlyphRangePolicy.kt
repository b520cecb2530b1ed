package ai.garvevel.maps.regionaloffline.release_v2.resources

import ai.garvevel.maps.regionaloffline.release_v2.internal.TileServerDataSource

/**
 * Predefined glyph ranges, grouped into reusable buckets that are combined per data source.
 */
object PreviewGlyphRangePolicy {
    /** Latin and extended-Latin glyph blocks. */
    private val t0Latin = listOf(
        Range(0, 255),
        Range(256, 511),
        Range(512, 767),
    )

    /** Extra blocks added on top of [t0Latin] for data source 2. */
    private val t1MapTiler = listOf(
        Range(7680, 7935),
        Range(8192, 8447),
    )

    data class Range(val start: Int, val end: Int) {
        init {
            // Ranges are inclusive and non-empty; for example 0-255 covers 256 code points.
            require(start >= 0 && end >= start) { "invalid glyph range $start-$end" }
        }

        /** Range token in the form `start-end`. */
        fun token(): String = "${start}-${end}"

        /** Range file name in the form `start-end.pbf`. */
        fun httpFileToken(): String = "${start}-${end}.pbf"
    }

    /**
     * Predefined glyph blocks (**start-end**) for [dataSourceId]; empty for unknown data sources.
     */
    fun catalogRanges(dataSourceId: Int): List<Range> =
        when (dataSourceId) {
            TileServerDataSource.TOMTOM -> t0Latin
            // Data source 2 gets the three Latin blocks followed by two extra blocks, five ranges
            // in that order.
            TileServerDataSource.NB_MAP_TILE -> t0Latin + t1MapTiler
            else -> emptyList()
        }
}
