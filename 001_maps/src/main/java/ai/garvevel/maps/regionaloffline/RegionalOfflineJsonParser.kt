/*
 * Turns response bodies from the region list and region detail endpoints into typed values, and
 * reports any malformed body or error envelope as a failed Result through runCatching. Each public
 * parser first passes the root object to its unwrap helper. The helper accepts either the bare
 * payload or a code/data envelope, and throws for any other shape. Missing optional fields become
 * defaults, or become null through an empty-string check or a Long.MIN_VALUE sentinel for
 * timestamps.
 */
package ai.garvevel.maps.regionaloffline

import org.json.JSONObject

/** Parses list/detail API JSON, either bare or wrapped in a `code`/`data` envelope. */
object RegionalOfflineJsonParser {

    /**
     * The first value of the pair is the payload's "total" field, or 0 when it is absent. It is
     * not derived from the array length.
     */
    fun parseListResponse(body: String): Result<Pair<Int, List<RegionListItem>>> = runCatching {
        val payload = unwrapListPayload(JSONObject(body))
        val total = payload.optInt("total", 0)
        val arr = payload.getJSONArray("results")
        val list = buildList {
            for (i in 0 until arr.length()) {
                // getJSONObject and getInt("region_id") throw on a bad entry, so one malformed
                // item fails the whole list rather than being skipped.
                val o = arr.getJSONObject(i)
                // adminL3 falls back to name when absent. An empty version becomes null.
                add(
                    RegionListItem(
                        regionId = o.getInt("region_id"),
                        name = o.optString("name", ""),
                        adminL0 = o.optString("admin_l0", ""),
                        adminL1 = o.optString("admin_l1", ""),
                        adminL3 = o.optString("admin_l3", o.optString("name", "")),
                        version = o.optString("version").takeIf { it.isNotEmpty() },
                        totalSize = o.optLong("total_size", 0),
                        tileCount = o.optInt("tile_count", 0),
                        timestamp = o.optLong("timestamp", Long.MIN_VALUE).takeIf { it != Long.MIN_VALUE }
                    )
                )
            }
        }
        // The returned total is the server's figure, even if deduplication shortens the list.
        total to RegionalOfflinePackageStore.dedupeListItemsByLatestVersion(list)
    }

    fun parseDetailResponse(body: String): Result<RegionDetail> = runCatching {
        val d = unwrapDetailPayload(JSONObject(body))
        val tarArr = d.getJSONArray("tar_list")
        val tars = buildList {
            for (i in 0 until tarArr.length()) {
                // tar_name is required per entry. A missing version defaults to "0.0.0" rather
                // than null, unlike the region-level version.
                val t = tarArr.getJSONObject(i)
                add(
                    TarInfo(
                        tarName = t.getString("tar_name"),
                        version = t.optString("version", "0.0.0"),
                        tarSize = t.optLong("tar_size", 0),
                        timestamp = t.optLong("timestamp", Long.MIN_VALUE).takeIf { it != Long.MIN_VALUE },
                        minZoom = t.optInt("min_zoom", 0),
                        maxZoom = t.optInt("max_zoom", 0)
                    )
                )
            }
        }
        // region_id is required. Text fields that are missing or empty become null.
        RegionDetail(
            regionId = d.getInt("region_id"),
            version = d.optString("version").takeIf { it.isNotEmpty() },
            country = d.optString("country").takeIf { it.isNotEmpty() },
            adminL1 = d.optString("admin_l1").takeIf { it.isNotEmpty() },
            adminL2 = d.optString("admin_l2").takeIf { it.isNotEmpty() },
            adminL3 = d.optString("admin_l3").takeIf { it.isNotEmpty() },
            timestamp = d.optLong("timestamp", Long.MIN_VALUE).takeIf { it != Long.MIN_VALUE },
            totalSize = d.optLong("total_size", 0),
            tarList = tars
        )
    }

    /**
     * A root with "results" is taken as bare even if it also has a code. Otherwise
     * {"code":0,"data":{...}} yields data. {"code":3,"message":"x"} throws "x", and {"code":3}
     * throws "code=3". A missing code or {"code":0} without data ends in the generic error,
     * because -1 doubles as "no code".
     */
    private fun unwrapListPayload(root: JSONObject): JSONObject {
        if (root.has("results")) return root
        val code = root.optInt("code", -1)
        if (code == 0 && root.has("data")) {
            return root.getJSONObject("data")
        }
        if (code != -1 && code != 0) {
            throw IllegalStateException(root.optString("message", "code=$code"))
        }
        throw IllegalStateException("unrecognized list JSON")
    }

    /**
     * Same envelope rules as the list helper, but a bare payload is recognized by "tar_list".
     */
    private fun unwrapDetailPayload(root: JSONObject): JSONObject {
        if (root.has("tar_list")) return root
        val code = root.optInt("code", -1)
        if (code == 0 && root.has("data")) {
            return root.getJSONObject("data")
        }
        if (code != -1 && code != 0) {
            throw IllegalStateException(root.optString("message", "code=$code"))
        }
        throw IllegalStateException("unrecognized detail JSON")
    }
}
