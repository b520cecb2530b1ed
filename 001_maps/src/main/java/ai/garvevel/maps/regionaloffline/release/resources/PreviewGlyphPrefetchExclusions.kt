/*
 * Keeps, for each data source, a set of glyph cache keys in a JSON marker file under that source's
 * root. addExcluded reads the current set, adds one key and rewrites the whole file through
 * writeExcluded. Reading treats a missing, unreadable or older-version file as an empty set.
 */
package ai.garvevel.maps.regionaloffline.release.resources

import ai.garvevel.maps.regionaloffline.RegionalOfflinePaths
import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

/**
 * Preview-only exclusions for glyph/font prefetch.
 *
 * The excluded cache keys are kept in a JSON marker file inside the data source root:
 * <dataSourceRoot>/.glyph_prefetch_excluded.json
 */
object PreviewGlyphPrefetchExclusions {
    private const val TAG = "RegionalOfflineRelease"
    private const val MARKER_VERSION = 1
    private const val FILE_NAME = ".glyph_prefetch_excluded.json"

    fun markerFile(context: Context, dataSourceId: Int): File {
        return File(RegionalOfflinePaths.dataSourceRoot(context, dataSourceId), FILE_NAME)
    }

    fun readExcludedCacheKeys(context: Context, dataSourceId: Int): Set<String> {
        val f = markerFile(context, dataSourceId)
        if (!f.isFile) return emptySet()
        // Any I/O or JSON parse error falls through to getOrElse and yields an empty set instead
        // of throwing.
        return runCatching {
            val json = JSONObject(f.readText().trim())
            // A missing version reads as 0, so that file counts as empty, and the next addExcluded
            // rewrites it holding only the new key.
            if (json.optInt("version", 0) < MARKER_VERSION) {
                return@runCatching emptySet<String>()
            }
            val arr = json.optJSONArray("excluded_cache_keys") ?: return@runCatching emptySet<String>()
            buildSet {
                for (i in 0 until arr.length()) {
                    val k = arr.optString(i).trim()
                    if (k.isNotEmpty()) add(k)
                }
            }
        }.getOrElse { emptySet() }
    }

    fun addExcluded(context: Context, dataSourceId: Int, cacheKey: String) {
        if (cacheKey.isBlank()) return
        val existing = readExcludedCacheKeys(context, dataSourceId).toMutableSet()
        // If the key is already present, the method returns here without writing or logging.
        if (!existing.add(cacheKey)) return
        writeExcluded(context, dataSourceId, existing)
        Timber.tag(TAG).i("glyph prefetch excluded cacheKey=%s ds=%d total=%d", cacheKey, dataSourceId, existing.size)
    }

    private fun writeExcluded(context: Context, dataSourceId: Int, keys: Set<String>) {
        val f = markerFile(context, dataSourceId)
        f.parentFile?.mkdirs()
        val arr = JSONArray()
        // Sorting gives the same set the same array order on every write.
        keys.sorted().forEach { arr.put(it) }
        val json = JSONObject()
            .put("version", MARKER_VERSION)
            .put("excluded_cache_keys", arr)
            .put("updated_at", System.currentTimeMillis())
        f.writeText(json.toString())
    }
}
