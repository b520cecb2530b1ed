/*
 * Turns region list and region detail JSON bodies into RegionListItem and RegionDetail values.
 * Each parse is wrapped in runCatching, so any JSON exception or error() call becomes a failed
 * Result instead of a throw. Both accept either the bare payload or an envelope with a numeric
 * code and a data object. A non-zero code becomes a failure carrying the server message. List
 * items are passed through RegionPackageStore for deduplication before they are returned.
 */
package ai.garvevel.maps.regionaloffline.release_v2.internal

import org.json.JSONObject

internal object RegionJsonParser {

    /**
     * The returned total is the server's count, falling back to 0, and is not recomputed after
     * deduplication, so it can differ from the list size.
     */
    fun parseListResponse(body: String): Result<Pair<Int, List<RegionListItem>>> = runCatching {
        val root = JSONObject(body)
        // A top-level results key means the body is already the payload; otherwise the envelope is
        // unwrapped, which may fail.
        val payload = if (root.has("results")) root else unwrapListPayload(root)
        val total = payload.optInt("total", 0)
        // getJSONArray throws when results is missing or not an array, giving a failed Result.
        val arr = payload.getJSONArray("results")
        val list = buildList {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // region_id is required; adminL3 falls back to name, and a missing or empty
                // version becomes null.
                add(
                    RegionListItem(
                        regionId = o.getInt("region_id"),
                        name = o.optString("name", ""),
                        adminL0 = o.optString("admin_l0", ""),
                        adminL1 = o.optString("admin_l1", ""),
                        adminL3 = o.optString("admin_l3", o.optString("name", "")),
                        version = o.optString("version").ifEmpty { null },
                        totalSize = o.optLong("total_size", 0L),
                        tileCount = o.optInt("tile_count", 0),
                        // Long.MIN_VALUE marks a missing or unreadable timestamp
                        timestamp = o.optLong("timestamp", Long.MIN_VALUE).takeIf { it != Long.MIN_VALUE },
                    ),
                )
            }
        }
        total to RegionPackageStore.dedupeListItemsByLatestVersion(list)
    }

    fun parseDetailResponse(body: String): Result<RegionDetail> = runCatching {
        val root = JSONObject(body)
        // Same payload selection as the list, keyed on tar_list instead of results.
        val d = if (root.has("tar_list")) root else unwrapDetailPayload(root)
        val arr = d.getJSONArray("tar_list")
        val tars = buildList {
            for (i in 0 until arr.length()) {
                val t = arr.getJSONObject(i)
                // tar_name is required; a missing version defaults to 0.0.0, and missing zoom
                // levels default to 0.
                add(
                    TarInfo(
                        tarName = t.getString("tar_name"),
                        version = t.optString("version", "0.0.0"),
                        tarSize = t.optLong("tar_size", 0L),
                        timestamp = t.optLong("timestamp", Long.MIN_VALUE).takeIf { it != Long.MIN_VALUE },
                        minZoom = t.optInt("min_zoom", 0),
                        maxZoom = t.optInt("max_zoom", 0),
                    ),
                )
            }
        }
        // Optional text fields turn empty strings into null, and a missing timestamp becomes null
        // through the Long.MIN_VALUE sentinel.
        RegionDetail(
            regionId = d.getInt("region_id"),
            version = d.optString("version").ifEmpty { null },
            country = d.optString("country").ifEmpty { null },
            adminL1 = d.optString("admin_l1").ifEmpty { null },
            adminL2 = d.optString("admin_l2").ifEmpty { null },
            adminL3 = d.optString("admin_l3").ifEmpty { null },
            timestamp = d.optLong("timestamp", Long.MIN_VALUE).takeIf { it != Long.MIN_VALUE },
            totalSize = d.optLong("total_size", 0L),
            tarList = tars,
        )
    }

    private fun unwrapListPayload(root: JSONObject): JSONObject {
        if (root.has("results")) {
            return root
        }
        // -1 stands for a missing or non-integer code.
        val code = root.optInt("code", -1)
        if (code == 0 && root.has("data")) {
            return root.getJSONObject("data")
        }
        // Example: {"code":3,"message":"x"} fails with "x", while {"code":0} without data falls
        // through to the unrecognized error.
        if (code != -1 && code != 0) {
            error(root.optString("message", "code=$code"))
        }
        error("unrecognized list JSON")
    }

    private fun unwrapDetailPayload(root: JSONObject): JSONObject {
        if (root.has("tar_list")) {
            return root
        }
        val code = root.optInt("code", -1)
        if (code == 0 && root.has("data")) {
            return root.getJSONObject("data")
        }
        if (code != -1 && code != 0) {
            error(root.optString("message", "code=$code"))
        }
        error("unrecognized detail JSON")
    }
}
