/*
 * Saves one download queue per data source id as a JSON file and reads it back into task records.
 * write() puts every task under "tasks" together with a version, the data source, a fixed
 * concurrency limit and a timestamp. read() returns an empty list for a missing file, a missing
 * array or malformed JSON, and drops entries that have no usable region id. Only "tasks" is read
 * back; the other top-level keys are written but ignored when reading.
 */
package ai.garvevel.maps.regionaloffline.release.internal

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

internal object DownloadQueueStore {
    private const val TAG = "RegionalDownloadQueue"
    /**
     * This value is only written into the file as max_concurrent; nothing here enforces it.
     */
    private const val MAX_CONCURRENT = 3

    /** @param dataSourceId selects the queue file and is the default data source for tasks that don't store one. */
    fun read(context: Context, dataSourceId: Int): List<DownloadTaskRecord> {
        val file = RegionalStoragePaths.downloadQueueFile(context, dataSourceId)
        if (!file.isFile) return emptyList()
        return runCatching {
            val o = JSONObject(file.readText())
            val arr = o.optJSONArray("tasks") ?: return@runCatching emptyList()
            buildList {
                for (i in 0 until arr.length()) {
                    parseTask(arr.getJSONObject(i), dataSourceId)?.let { add(it) }
                }
            }
        }.getOrElse {
            Timber.tag(TAG).w(it, "read failed ds=%d", dataSourceId)
            emptyList()
        }
    }

    fun write(context: Context, dataSourceId: Int, tasks: List<DownloadTaskRecord>) {
        val o = JSONObject().apply {
            put("version", 2)
            put("data_source", dataSourceId)
            put("max_concurrent", MAX_CONCURRENT)
            put("updated_at", System.currentTimeMillis())
            val arr = JSONArray()
            tasks.forEach { arr.put(toJson(it)) }
            put("tasks", arr)
        }
        val file = RegionalStoragePaths.downloadQueueFile(context, dataSourceId)
        file.parentFile?.mkdirs()
        // The existing file contents are replaced in place with JSON indented by two spaces.
        file.writeText(o.toString(2))
    }

    private fun parseTask(o: JSONObject, fileDataSourceId: Int): DownloadTaskRecord? {
        val regionId = o.optInt("region_id", -1)
        // A missing or negative region_id drops the task; optInt's default of -1 sends a missing
        // key here.
        if (regionId < 0) return null
        val state = DownloadTaskState.fromPersisted(o.optString("state", "QUEUED"))
        val completed = buildList {
            val completedArr = o.optJSONArray("completed_tar_names") ?: JSONArray()
            for (i in 0 until completedArr.length()) {
                val name = completedArr.optString(i, "")
                if (name.isNotEmpty()) add(name)
            }
        }
        // The data source falls back to the file's id. A last_error of "" becomes null, matching
        // toJson, which writes null as "", so an empty error text reads back as null.
        return DownloadTaskRecord(
            regionId = regionId,
            dataSourceId = o.optInt("data_source", fileDataSourceId),
            state = state,
            clearBefore = o.optBoolean("clear_before", false),
            detailJson = o.optString("detail_json", ""),
            currentTarIndex = o.optInt("current_tar_index", 0),
            completedTarNames = completed,
            aggregateDownloadedBytes = o.optLong("aggregate_downloaded_bytes", 0L),
            totalBytes = o.optLong("total_bytes", 0L),
            lastError = o.optString("last_error", "").takeIf { it.isNotEmpty() },
            updatedAt = o.optLong("updated_at", System.currentTimeMillis()),
        )
    }

    private fun toJson(t: DownloadTaskRecord): JSONObject = JSONObject().apply {
        put("region_id", t.regionId)
        put("data_source", t.dataSourceId)
        // The state is stored by its enum name and read back through fromPersisted, with "QUEUED"
        // used when the key is missing.
        put("state", t.state.name)
        put("clear_before", t.clearBefore)
        put("detail_json", t.detailJson)
        put("current_tar_index", t.currentTarIndex)
        put("completed_tar_names", JSONArray().apply { t.completedTarNames.forEach { put(it) } })
        put("aggregate_downloaded_bytes", t.aggregateDownloadedBytes)
        put("total_bytes", t.totalBytes)
        put("last_error", t.lastError ?: "")
        put("updated_at", t.updatedAt)
    }
}
