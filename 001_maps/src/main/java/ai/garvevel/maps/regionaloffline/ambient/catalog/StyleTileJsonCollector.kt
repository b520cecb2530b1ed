package ai.garvevel.maps.regionaloffline.ambient.catalog

import org.json.JSONObject

/**
 * Collects TileJSON source URLs from style JSON sources that use
 * `source.url` (tiles loaded at runtime) instead of an embedded `source.tiles` array.
 *
 * Sources are visited in sorted source id order for stability.
 */
internal object StyleTileJsonCollector {

    private val tiledSourceTypes = setOf(
        "vector",
        "raster",
        "raster-dem",
    )

    /**
     * Returns TileJSON URLs, in sorted source id order, for all sources that:
     * - declare a supported tiled source `type`
     * - provide non-blank `url`
     * - do NOT provide a non-empty embedded `tiles` array (that case is skipped intentionally)
     */
    fun collectFromStyle(styleJson: JSONObject): List<SourceTileJson> {
        val sources = styleJson.optJSONObject("sources") ?: return emptyList()
        val result = mutableListOf<SourceTileJson>()
        // Sorting the ids makes the output order independent of the key order of the JSON object.
        sources.keys().asSequence().toList().sorted().forEach { sourceId ->
            val src = sources.optJSONObject(sourceId) ?: return@forEach
            // Type matching is exact after trimming, so "Vector" is skipped.
            val type = src.optString("type", "").trim()
            if (type !in tiledSourceTypes) return@forEach

            val tiles = src.optJSONArray("tiles")
            // A tiles array that is present but empty does not count, so the url is still used.
            if (tiles != null && tiles.length() > 0) {
                // Template / explicit tiles-only sources are intentionally not handled here.
                return@forEach
            }

            // An absent url gives an empty string here and the source is skipped.
            val url = src.optString("url").trim()
            if (url.isEmpty()) return@forEach
            result.add(SourceTileJson(sourceId = sourceId, url = url))
        }
        return result
    }

    /** Merge TileJSON URLs from multiple styles, keeping the first entry for each URL. */
    fun collectFromStyles(styleJsons: Iterable<JSONObject>): List<SourceTileJson> {
        val seen = LinkedHashSet<String>()
        val result = ArrayList<SourceTileJson>()
        styleJsons.forEach { styleJson ->
            collectFromStyle(styleJson).forEach { entry ->
                if (seen.add(entry.url)) result.add(entry)
            }
        }
        return result
    }

    /** One TileJSON URL per style source, tagged with its source id. */
    data class SourceTileJson(
        val sourceId: String,
        val url: String,
    )
}
