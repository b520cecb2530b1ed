/*
 * For each tiled source with no inline tiles, reports the trimmed `url` paired with its source id.
 * The multi-style variant concatenates the per-style results but keeps only the first entry for
 * each url, so later sources sharing a url are not reported.
 */
package ai.garvevel.maps.regionaloffline.release.resources

import org.json.JSONObject

/**
 * Collects the TileJSON `url` of each tiled source (vector, raster, raster-dem) in a style
 * that declares no inline `tiles`.
 */
internal object StyleTileJsonCollector {

    data class SourceTileJson(
        val sourceId: String,
        val url: String,
    )

    private val tiledSourceTypes = setOf("vector", "raster", "raster-dem")

    fun collectFromStyle(styleJson: JSONObject): List<SourceTileJson> {
        val sources = styleJson.optJSONObject("sources") ?: return emptyList()
        val collected = mutableListOf<SourceTileJson>()
        /**
         * Sorting makes the output order independent of the key iteration order of the JSONObject.
         */
        val sourceIds = sources.keys().asSequence().toList().sorted()
        for (sourceId in sourceIds) {
            val source = sources.optJSONObject(sourceId) ?: continue
            val type = source.optString("type", "").trim()
            if (type !in tiledSourceTypes) continue
            // A missing or empty tiles array falls through to the url check; a non-empty one means
            // no TileJSON is needed.
            if (source.optJSONArray("tiles")?.length() ?: 0 > 0) continue
            val url = source.optString("url").trim()
            if (url.isEmpty()) continue
            collected.add(SourceTileJson(sourceId = sourceId, url = url))
        }
        return collected
    }

    fun collectFromStyles(styleJsons: Iterable<JSONObject>): List<SourceTileJson> {
        val seen = linkedSetOf<String>()
        val collected = mutableListOf<SourceTileJson>()
        for (styleJson in styleJsons) {
            for (entry in collectFromStyle(styleJson)) {
                // Duplicates are judged by url alone: source "a" in style 1 and source "b" in
                // style 2 with the same url give only the "a" entry.
                if (seen.add(entry.url)) collected.add(entry)
            }
        }
        return collected
    }
}
