/*
 * Saves each data source's download task list as one JSON file and loads it back. write turns
 * every record into JSON through toJson and puts them in a "tasks" array, and read parses that
 * array through parseTask, so the two sets of keys must stay in step. Every call reads or rewrites
 * the whole file, and nothing is cached between calls.
 */
package ai.garvevel.maps.regionaloffline.release_v2.internal

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

internal object DownloadQueueStore {

    private const val TAG = "RegionalDownloadQueue"
    private const val MAX_CONCURRENT = 3

    fun read(context: Context, dataSourceId: Int): List<DownloadTaskRecord> {
        val f = RegionalStoragePaths.downloadQueueFile(context, dataSourceId)
        // A missing file means there is no queue yet, so callers get an empty list, not an error.
        if (!f.isFile) return emptyList()
        return runCatching {
            val root = JSONObject(f.readText())
            // This return leaves read itself, not just the lambda, when the root has no tasks
            // array.
            val arr = root.optJSONArray("tasks") ?: return emptyList()
            buildList {
                for (i in 0 until arr.length()) {
                    // Entries that parseTask rejects are dropped one at a time, so one bad task
                    // does not discard the rest.
                    parseTask(arr.getJSONObject(i), dataSourceId)?.let { add(it) }
                }
            }
        }.getOrElse { e ->
            Timber.tag(TAG).w(e, "read failed ds=%d", dataSourceId)
            // Malformed JSON or any other read error is logged and then treated like an empty
            // queue.
            emptyList()
        }
    }

    fun write(context: Context, dataSourceId: Int, tasks: List<DownloadTaskRecord>) {
        val root = JSONObject().apply {
            // Only "tasks" is read back; read ignores the root's version, data_source,
            // max_concurrent and updated_at.
            put("version", 2)
            put("data_source", dataSourceId)
            put("max_concurrent", MAX_CONCURRENT)
            put("updated_at", System.currentTimeMillis())
            val arr = JSONArray()
            tasks.forEach { arr.put(it.toJson()) }
            put("tasks", arr)
        }
        val f = RegionalStoragePaths.downloadQueueFile(context, dataSourceId)
        f.parentFile?.mkdirs()
        // The whole file is replaced with the JSON indented by two spaces.
        f.writeText(root.toString(2))
    }

    private fun parseTask(o: JSONObject, fileDataSourceId: Int): DownloadTaskRecord? {
        val regionId = o.optInt("region_id", -1)
        // A missing region_id defaults to -1, so a task without one is skipped.
        if (regionId < 0) return null
        val state = DownloadTaskState.fromPersisted(o.optString("state", DownloadTaskState.QUEUED.name))
        val names = o.optJSONArray("completed_tar_names") ?: JSONArray()
        val completed = buildList {
            for (i in 0 until names.length()) {
                val n = names.optString(i, "")
                // Blank entries and entries that are not strings come back as "" and are left out.
                if (n.isNotEmpty()) add(n)
            }
        }
        // data_source falls back to the file's id, and a missing updated_at becomes the current
        // time. An empty last_error becomes null, which undoes how toJson stores a null error.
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
            lastError = o.optString("last_error", "").ifEmpty { null },
            updatedAt = o.optLong("updated_at", System.currentTimeMillis()),
        )
    }

    private fun DownloadTaskRecord.toJson(): JSONObject =
        JSONObject().apply {
            put("region_id", regionId)
            put("data_source", dataSourceId)
            put("state", state.name)
            put("clear_before", clearBefore)
            put("detail_json", detailJson)
            put("current_tar_index", currentTarIndex)
            val names = JSONArray()
            completedTarNames.forEach { names.put(it) }
            put("completed_tar_names", names)
            put("aggregate_downloaded_bytes", aggregateDownloadedBytes)
            put("total_bytes", totalBytes)
            // A null error is stored as an empty string, and parseTask maps that back to null.
            put("last_error", lastError ?: "")
            put("updated_at", updatedAt)
        }
}
