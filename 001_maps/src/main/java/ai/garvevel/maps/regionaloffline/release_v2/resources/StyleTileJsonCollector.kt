/*
 * Finds sources whose type is vector, raster or raster-dem and that point to a TileJSON "url"
 * rather than a non-empty inline "tiles" array. collectFromStyle visits source ids in sorted
 * order, so output does not depend on JSON key order, and collectFromStyles merges several styles,
 * keeping only the first entry for each URL.
 */
package ai.garvevel.maps.regionaloffline.release_v2.resources

import org.json.JSONArray
import org.json.JSONObject

/**
 * Collects `sources.*.url` TileJSON endpoints for tiled sources (vector / raster / raster-dem)
 * that reference a `url` instead of inline `tiles[]`.
 */
object StyleTileJsonCollector {

    private val tiledSourceTypes = setOf("vector", "raster", "raster-dem")

    data class SourceTileJson(
        val sourceId: String,
        val url: String,
    )

    fun collectFromStyle(styleJson: JSONObject): List<SourceTileJson> {
        val sources = styleJson.optJSONObject("sources") ?: return emptyList()
        val result = mutableListOf<SourceTileJson>()
        for (sourceId in sources.keys().asSequence().toList().sorted()) {
            val src = sources.optJSONObject(sourceId) ?: continue
            // The type is trimmed and then matched exactly against the set, so "Vector" or
            // "geojson" sources are skipped.
            val type = src.optString("type", "").trim()
            if (type !in tiledSourceTypes) continue
            // Sources listing inline tiles are skipped; only `url` sources are collected.
            val hasInlineTiles = src.optJSONArray("tiles")?.length()?.let { it > 0 } == true
            if (hasInlineTiles) continue
            val url = src.optString("url").trim()
            if (url.isNotEmpty()) {
                result.add(SourceTileJson(sourceId = sourceId, url = url))
            }
        }
        return result
    }

    fun collectFromStyles(styleJsons: Iterable<JSONObject>): List<SourceTileJson> {
        val seenUrls = mutableSetOf<String>()
        val result = mutableListOf<SourceTileJson>()
        for (styleJson in styleJsons) {
            for (entry in collectFromStyle(styleJson)) {
                // Deduplication is by URL alone, so a later style reusing the same endpoint under
                // a different source id adds nothing.
                if (seenUrls.add(entry.url)) {
                    result.add(entry)
                }
            }
        }
        return result
    }
}
