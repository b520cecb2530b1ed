package ai.garvevel.maps.regionaloffline.ambient.catalog

/**
 * Per-`data_source` glyph PBF range tokens for HTTP prefetch.
 */
object AmbientGlyphRangePolicy {

    data class Range(val start: Int, val end: Int) {
        init {
            // Requires 0 <= start <= end; a negative start or start > end throws
            // IllegalArgumentException.
            require(start in 0..end) { "invalid glyph range ${start}-${end}" }
        }

        fun token(): String = "${start}-${end}"

        /**
         * Example: Range(0, 255) gives "0-255.pbf".
         */
        fun httpFileToken(): String = "${start}-${end}.pbf"
    }

    /** Base Latin ranges used for every data source. */
    private val t0Latin = listOf(
        Range(0, 255),
        Range(256, 511),
        Range(512, 767),
    )

    /** Extra ranges for NBMapTile (Latin Extended Additional, General Punctuation). */
    private val t1MapTilerExtra = listOf(
        Range(7680, 7935),
        Range(8192, 8447),
    )

    fun catalogRanges(dataSourceId: Int): List<Range> =
        when (dataSourceId) {
            AmbientDataSource.TOMTOM -> t0Latin
            // NBMapTile uses the three Latin ranges plus two extra, five ranges in all.
            AmbientDataSource.NB_MAP_TILE -> t0Latin + t1MapTilerExtra
            else -> emptyList()
        }
}
