/*
 * Turns the queue file into task records and back: read parses each entry of the root "tasks"
 * array with parseTask, and write serialises every record with toJson under a fresh header. The
 * two key sets mirror each other, so a field added to one must be added to the other, and write
 * replaces the whole file.
 */
package ai.garvevel.maps.regionaloffline

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber
import java.io.File

/**
 * Persists the regional offline download queue of one data source as JSON (schema v2).
 */
internal object RegionalOfflineDownloadQueueStore {

  private const val TAG = "RegionalDownloadQueue"
  private const val MAX_CONCURRENT = 3

  /**
   * Returns an empty list when the file is missing or malformed; any exception while parsing, such
   * as a non-object entry in tasks, drops every task in the file and only logs a warning.
   */
  fun read(context: Context, dataSourceId: Int): List<RegionalDownloadTaskRecord> {
    val f = RegionalOfflinePaths.downloadQueueFile(context, dataSourceId)
    if (!f.isFile) return emptyList()
    return runCatching {
                val root = JSONObject(f.readText())
                val arr = root.optJSONArray("tasks") ?: return@runCatching emptyList()
                buildList {
                  for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // Entries without a usable region id come back null and are skipped, so the
                    // list can be shorter than the array.
                    parseTask(o, dataSourceId)?.let { add(it) }
                  }
                }
              }
              .getOrElse {
                Timber.tag(TAG).w(it, "read failed ds=%d", dataSourceId)
                emptyList()
              }
  }

  fun write(context: Context, dataSourceId: Int, tasks: List<RegionalDownloadTaskRecord>) {
    val root = JSONObject().apply {
      put("version", 2)
      put("data_source", dataSourceId)
      // Only the tasks array is read back; the header values here are not parsed by read.
      put("max_concurrent", MAX_CONCURRENT)
      put("updated_at", System.currentTimeMillis())
      val arr = JSONArray()
      tasks.forEach { t -> arr.put(t.toJson()) }
      put("tasks", arr)
    }
    val f = RegionalOfflinePaths.downloadQueueFile(context, dataSourceId)
    f.parentFile?.mkdirs()
    f.writeText(root.toString(2))
  }

  private fun parseTask(o: JSONObject, fileDataSourceId: Int): RegionalDownloadTaskRecord? {
    // A missing or negative region_id gives a value below zero, which rejects the entry.
    val regionId = o.optInt("region_id", -1)
    if (regionId < 0) return null
    val stateStr = o.optString("state", "QUEUED")
    val state =
        runCatching { RegionalDownloadTaskState.valueOf(stateStr) }
            .getOrElse { RegionalDownloadTaskState.QUEUED }
    val completed = buildList {
      val arr = o.optJSONArray("completed_tar_names") ?: JSONArray()
      for (i in 0 until arr.length()) {
        val s = arr.optString(i, "")
        // Empty names are not kept.
        if (s.isNotEmpty()) add(s)
      }
    }
    return RegionalDownloadTaskRecord(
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
        updatedAt = o.optLong("updated_at", System.currentTimeMillis()))
  }

  private fun RegionalDownloadTaskRecord.toJson(): JSONObject =
      JSONObject().apply {
        put("region_id", regionId)
        put("data_source", dataSourceId)
        put("state", state.name)
        put("clear_before", clearBefore)
        put("detail_json", detailJson)
        put("current_tar_index", currentTarIndex)
        val arr = JSONArray()
        completedTarNames.forEach { arr.put(it) }
        put("completed_tar_names", arr)
        put("aggregate_downloaded_bytes", aggregateDownloadedBytes)
        put("total_bytes", totalBytes)
        put("last_error", lastError ?: "")
        put("updated_at", updatedAt)
      }
}
