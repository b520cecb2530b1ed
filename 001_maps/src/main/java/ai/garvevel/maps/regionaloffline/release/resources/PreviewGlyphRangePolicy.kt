package ai.garvevel.maps.regionaloffline.release.resources

import ai.garvevel.maps.regionaloffline.release.internal.TileServerDataSource

/**
 * Preview-only glyph (fonts.pbf) policy for DS adapters.
 *
 * These are declared ranges (policy), not ranges discovered from fonts.pbf bytes.
 */
object PreviewGlyphRangePolicy {
    private val t0Latin: List<Range> = listOf(
        Range(0, 255),
        Range(256, 511),
        Range(512, 767),
    )

    // - Latin Extended Additional (U+1E00..): 7680 (0x1E00) -> 7680-7935 range token
    // - General Punctuation (U+2000..): 8192 (0x2000) -> 8192-8447 range token
    private val t1MapTiler: List<Range> = listOf(
        Range(7680, 7935), // 7680-7935.pbf (from 0x1E00 neighborhood)
        Range(8192, 8447), // 8192-8447.pbf (from 0x2000 neighborhood)
    )

    /**
     * Inclusive codepoint bounds; for example, Range(0, 255) covers 256 codepoints and yields
     * token "0-255" and file "0-255.pbf".
     */
    data class Range(val start: Int, val end: Int) {
        init {
            require(start >= 0 && end >= start) { "invalid glyph range $start-$end" }
        }

        fun token(): String = "$start-$end"
        fun httpFileToken(): String = "$start-$end.pbf"
    }

    /**
     * Return the declared glyph ranges for the given data source; unknown data sources get none.
     */
    fun catalogRanges(dataSourceId: Int): List<Range> {
        // Data source 2 gets the Latin ranges plus the two extra ranges, five in total; any other
        // id gets none.
        return when (dataSourceId) {
            TileServerDataSource.TOMTOM -> t0Latin
            TileServerDataSource.NB_MAP_TILE -> (t0Latin + t1MapTiler)
            else -> emptyList()
        }
    }
}
