/*
 * Keeps, for each data source, a set of cache keys in a JSON marker file under that source's root
 * directory. Reading is lenient: a missing, older or unparsable file gives an empty set.
 * addExcluded reads the current set, adds one key and rewrites the whole file only when the key is
 * new.
 */
package ai.garvevel.maps.regionaloffline.ambient.catalog

import ai.garvevel.maps.regionaloffline.RegionalOfflinePaths

import android.content.Context

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

/**
 * Cache keys excluded from the HTTP glyph prefetch.
 *
 * Persisted as `.glyph_prefetch_excluded.json` under the data source root.
 */
object AmbientGlyphPrefetchExclusions {

    private const val TAG = "RegionalOfflineRelease"
    private const val MARKER_VERSION = 1
    private const val FILE_NAME = ".glyph_prefetch_excluded.json"

    fun markerFile(context: Context, dataSourceId: Int): File =
        File(RegionalOfflinePaths.dataSourceRoot(context, dataSourceId), FILE_NAME)

    /** Excluded cache keys; empty when the marker is missing, outdated or unreadable. */
    fun readExcludedCacheKeys(context: Context, dataSourceId: Int): Set<String> {
        val f = markerFile(context, dataSourceId)
        // A missing marker means nothing is excluded.
        if (!f.isFile) return emptySet()
        // runCatching turns unreadable or malformed JSON into an empty set.
        return runCatching {
            val json = JSONObject(f.readText().trim())
            // A missing version reads as 0 and counts as outdated; this return leaves the whole
            // function, since runCatching is inline.
            if (json.optInt("version", 0) < MARKER_VERSION) return emptySet()
            val arr = json.optJSONArray("excluded_cache_keys") ?: return emptySet()
            buildSet {
                for (i in 0 until arr.length()) {
                    // optString yields an empty string for null entries, and blank keys are
                    // dropped.
                    val key = arr.optString(i).trim()
                    if (key.isNotEmpty()) add(key)
                }
            }
        }.getOrDefault(emptySet())
    }

    fun addExcluded(context: Context, dataSourceId: Int, cacheKey: String) {
        if (cacheKey.isBlank()) return
        val next = readExcludedCacheKeys(context, dataSourceId).toMutableSet()
        // add returns false for a key already present, so duplicates cause no write and no log.
        if (!next.add(cacheKey)) return
        writeExcluded(context, dataSourceId, next)
        Timber.tag(TAG).i(
            "glyph prefetch excluded cacheKey=%s ds=%d total=%d",
            cacheKey,
            dataSourceId,
            next.size,
        )
    }

    private fun writeExcluded(context: Context, dataSourceId: Int, keys: Set<String>) {
        val f = markerFile(context, dataSourceId)
        // mkdirs lets the first write succeed when the data source root does not exist yet.
        f.parentFile?.mkdirs()
        val arr = JSONArray()
        // Sorting makes the file contents the same for the same set of keys.
        keys.sorted().forEach { arr.put(it) }
        f.writeText(
            JSONObject()
                .put("version", MARKER_VERSION)
                .put("excluded_cache_keys", arr)
                .put("updated_at", System.currentTimeMillis())
                .toString(),
        )
    }
}
