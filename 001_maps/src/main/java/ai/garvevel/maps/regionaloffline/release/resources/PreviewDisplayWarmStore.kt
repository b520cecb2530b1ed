/*
 * Keeps, per data source, a JSON marker file listing the region ids warmed for preview display.
 * Marking and clearing read the current set through readWarmedRegionIds, change it, and rewrite
 * the whole file, skipping the write when nothing changed. Reads give an empty set when the file
 * is missing, unparsable or below the marker version.
 */
package ai.garvevel.maps.regionaloffline.release.resources

import ai.garvevel.maps.regionaloffline.release.internal.RegionalStoragePaths
import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

internal object PreviewDisplayWarmStore {

    private const val MARKER_VERSION = 1

    fun isRegionWarmed(context: Context, dataSourceId: Int, regionId: Int): Boolean {
        return readWarmedRegionIds(context, dataSourceId).contains(regionId)
    }

    fun markRegionWarmed(context: Context, dataSourceId: Int, regionId: Int) {
        val file = markerFile(context, dataSourceId)
        file.parentFile?.mkdirs()
        val current = readWarmedRegionIds(context, dataSourceId).toMutableSet()
        // add returns false for an id already listed, so a repeated mark leaves the file
        // untouched.
        if (!current.add(regionId)) return
        writeMarker(file, dataSourceId, current)
    }

    fun clearRegion(context: Context, dataSourceId: Int, regionId: Int) {
        val file = markerFile(context, dataSourceId)
        // Without a marker no region counts as warmed, so nothing is removed and no file is
        // created.
        if (!file.isFile) return
        val current = readWarmedRegionIds(context, dataSourceId).toMutableSet()
        if (!current.remove(regionId)) return
        writeMarker(file, dataSourceId, current)
    }

    fun readWarmedRegionIds(context: Context, dataSourceId: Int): Set<Int> {
        val file = markerFile(context.applicationContext, dataSourceId)
        if (!file.isFile) return emptySet()
        return runCatching {
            val json = JSONObject(file.readText())
            // A file lacking "version" reads as 0 and is treated as empty.
            if (json.optInt("version", 0) < MARKER_VERSION) return@runCatching emptySet()
            val array = json.optJSONArray("warmed_region_ids") ?: return@runCatching emptySet()
            buildSet {
                for (index in 0 until array.length()) {
                    // Entries that are not numbers come back as -1 and, like other negative ids,
                    // are dropped.
                    val id = array.optInt(index, -1)
                    if (id >= 0) {
                        add(id)
                    }
                }
            }
        }.getOrDefault(emptySet())
    }

    private fun markerFile(context: Context, dataSourceId: Int): File {
        return File(
            RegionalStoragePaths.dataSourceRoot(context, dataSourceId),
            ".display_warm_regions.json",
        )
    }

    private fun writeMarker(file: File, dataSourceId: Int, regionIds: Set<Int>) {
        val json = JSONObject()
            .put("version", MARKER_VERSION)
            .put("data_source", dataSourceId)
            .put("updated_at", System.currentTimeMillis())
            .put("warmed_region_ids", JSONArray(regionIds.sorted()))
        file.writeText(json.toString(2))
    }
}
