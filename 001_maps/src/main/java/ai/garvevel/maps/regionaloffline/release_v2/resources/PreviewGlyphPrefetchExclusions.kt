/*
 * Keeps, per data source, a set of glyph cache keys to skip during preview prefetch, stored as
 * JSON under the data source root. Reads rebuild the set from the file and yield an empty set on
 * any problem. addExcluded reads the set, adds one key and rewrites the whole file, writing only
 * when the key is new.
 */
package ai.garvevel.maps.regionaloffline.release_v2.resources

import ai.garvevel.maps.regionaloffline.RegionalOfflinePaths
import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

/**
 * Persists glyph cache keys that are excluded from preview prefetching, per data source,
 * in a JSON marker file.
 */
object PreviewGlyphPrefetchExclusions {
    private const val TAG = "RegionalOfflineRelease"
    private const val MARKER_VERSION = 1
    private const val FILE_NAME = ".glyph_prefetch_excluded.json"

    fun markerFile(context: Context, dataSourceId: Int): File =
        File(
            RegionalOfflinePaths.dataSourceRoot(context, dataSourceId),
            FILE_NAME,
        )

    fun readExcludedCacheKeys(context: Context, dataSourceId: Int): Set<String> {
        val f = markerFile(context, dataSourceId)
        if (!f.isFile) return emptySet()
        // Unparsable JSON throws inside runCatching and becomes an empty set; the early returns
        // below leave the function directly because runCatching is inline.
        return runCatching {
            val json = JSONObject(f.readText().trim())
            if (json.optInt("version", 0) < MARKER_VERSION) return emptySet()
            val arr = json.optJSONArray("excluded_cache_keys") ?: return emptySet()
            val out = mutableSetOf<String>()
            for (i in 0 until arr.length()) {
                val key = arr.optString(i).trim()
                // Blank entries are dropped and duplicates collapse, so ["a", " a ", ""] gives
                // {"a"}.
                if (key.isNotEmpty()) out.add(key)
            }
            out
        }.getOrElse { emptySet() }
    }

    fun addExcluded(
        context: Context,
        dataSourceId: Int,
        cacheKey: String,
    ) {
        if (cacheKey.isBlank()) return
        val cur = readExcludedCacheKeys(context, dataSourceId).toMutableSet()
        // A key already present stops here, so repeats cause no write and no log line.
        if (!cur.add(cacheKey)) return
        writeExcluded(context, dataSourceId, cur)
        Timber.tag(TAG).i("glyph prefetch excluded cacheKey=%s ds=%d total=%d", cacheKey, dataSourceId, cur.size)
    }

    private fun writeExcluded(context: Context, dataSourceId: Int, keys: Set<String>) {
        val f = markerFile(context, dataSourceId)
        f.parentFile?.mkdirs()
        val arr = JSONArray()
        // Sorting gives the same file contents for the same set, whatever the insertion order.
        keys.sorted().forEach { arr.put(it) }
        val json = JSONObject()
            .put("version", MARKER_VERSION)
            .put("excluded_cache_keys", arr)
            .put("updated_at", System.currentTimeMillis())
        // Write errors are not caught here and propagate to the caller of addExcluded.
        f.writeText(json.toString())
    }
}
