/*
 * Turns warm list and detail response bodies into typed values, each wrapped in a Result so that
 * malformed JSON or an error reply becomes a failure instead of a throw. Both parsers first unwrap
 * the payload, accepting a flat body or a { code, data } envelope with code 0, then read their
 * array element by element. List parsing then collapses entries that share a region id.
 */
package ai.garvevel.maps.regionaloffline.ambient.seeder.warm

import org.json.JSONArray
import org.json.JSONObject

/** Parses warm list / detail JSON. */
internal object AmbientWarmJsonParser {

    /**
     * @return pair of (total from root, list items)
     */
    fun parseListResponse(body: String): Result<Pair<Int, List<AmbientWarmListItem>>> = runCatching {
        val root = JSONObject(body)
        val dataObj = unwrapListPayload(root)
        // Total is read from the payload, not counted, so it can differ from the returned size,
        // not least because deduplication drops repeated region ids.
        val total = dataObj.optInt("total", 0)
        val results = dataObj.getJSONArray("results")
        val list = buildList {
            for (i in 0 until results.length()) {
                val o = results.getJSONObject(i)
                // adminL3 falls back to name; an empty version and an absent timestamp become
                // null, with Long.MIN_VALUE marking absence.
                add(
                    AmbientWarmListItem(
                        regionId = o.getInt("region_id"),
                        name = o.optString("name", ""),
                        adminL0 = o.optString("admin_l0", ""),
                        adminL1 = o.optString("admin_l1", ""),
                        adminL3 = o.optString("admin_l3", o.optString("name", "")),
                        version = o.optString("version").takeIf { it.isNotEmpty() },
                        totalSize = o.optLong("total_size", 0L),
                        timestamp = o.optLong("timestamp", Long.MIN_VALUE).takeIf { it != Long.MIN_VALUE },
                    ),
                )
            }
        }
        // Output keeps the first-seen order of region ids; for example, rows for region 7 with
        // timestamps 100 and null keep the one at 100, since null compares as Long.MIN_VALUE.
        total to dedupeListItemsByLatestVersion(list)
    }

    fun parseDetailResponse(body: String): Result<AmbientWarmRegionDetail> = runCatching {
        val root = JSONObject(body)
        val data = unwrapDetailPayload(root)
        // A missing tar_list fails the whole parse, while a tar without version gets 0.0.0.
        val tarArr = data.getJSONArray("tar_list")
        val tars = buildList {
            for (i in 0 until tarArr.length()) {
                val t = tarArr.getJSONObject(i)
                add(
                    AmbientWarmTarInfo(
                        tarName = t.getString("tar_name"),
                        version = t.optString("version", "0.0.0"),
                        tarSize = t.optLong("tar_size", 0L),
                    ),
                )
            }
        }
        AmbientWarmRegionDetail(
            regionId = data.getInt("region_id"),
            version = data.optString("version").takeIf { it.isNotEmpty() },
            totalSize = data.optLong("total_size", 0L),
            tarList = tars,
        )
    }

    /** Keeps one item per region id: newer [AmbientWarmListItem.timestamp], then larger size, then higher id. */
    private fun dedupeListItemsByLatestVersion(items: List<AmbientWarmListItem>): List<AmbientWarmListItem> =
        items.groupBy { it.regionId }.map { (_, group) ->
            group.maxWithOrNull(
                compareBy<AmbientWarmListItem> { it.timestamp ?: Long.MIN_VALUE }
                    .thenBy { it.totalSize }
                    .thenBy { it.regionId },
            ) ?: group.first()
        }

    /** List body is either `{ results, total, ... }` at root or wrapped as `{ code, data }`. */
    private fun unwrapListPayload(root: JSONObject): JSONObject =
        when {
            // A root results key wins even when code is set, so { code: 5, results: [] } parses as
            // empty.
            root.has("results") -> root
            root.optInt("code", -1) == 0 && root.has("data") -> root.getJSONObject("data")
            // A missing code, or code 0 without data, is an unknown shape; any other code surfaces
            // message or, failing that, code=N.
            root.optInt("code", -1) == -1 || root.optInt("code", -1) == 0 ->
                throw IllegalStateException("unrecognized list JSON")
            else -> throw IllegalStateException(root.optString("message", "code=${root.optInt("code")}"))
        }

    /** Detail body may be flat or `{ code, data: { ... } }`. */
    private fun unwrapDetailPayload(root: JSONObject): JSONObject =
        when {
            root.has("region_id") -> root
            root.optInt("code", -1) == 0 && root.has("data") -> root.getJSONObject("data")
            root.optInt("code", -1) == -1 || root.optInt("code", -1) == 0 ->
                throw IllegalStateException("unrecognized detail JSON")
            else -> throw IllegalStateException(root.optString("message", "code=${root.optInt("code")}"))
        }
}
