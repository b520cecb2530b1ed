/*
 * Turns tile-server response bodies into region list and region detail models, with any thrown
 * exception captured as a failed Result. Each parse first unwraps the payload, taking either the
 * bare object or the data of a code-0 envelope, then reads fields with defaults for optional ones.
 * Missing timestamps are detected through a Long.MIN_VALUE sentinel and become null. The list is
 * deduplicated through RegionPackageStore before being returned with the server's total.
 */
package ai.garvevel.maps.regionaloffline.release.internal

import org.json.JSONObject

/** Accepts raw tile-server JSON or {@code { code, data }} wrappers. */
internal object RegionJsonParser {
    /**
     * A missing total yields 0, while a missing results array or region_id throws and becomes a
     * failed Result.
     */
    fun parseListResponse(body: String): Result<Pair<Int, List<RegionListItem>>> = runCatching {
        val root = JSONObject(body)
        val payload = unwrapListPayload(root)
        val total = payload.optInt("total", 0)
        val results = payload.getJSONArray("results")
        val items = mutableListOf<RegionListItem>()
        for (i in 0 until results.length()) {
            val o = results.getJSONObject(i)
            // adminL3 falls back to name when absent, and an empty version becomes null.
            items.add(
                RegionListItem(
                    regionId = o.getInt("region_id"),
                    name = o.optString("name", ""),
                    adminL0 = o.optString("admin_l0", ""),
                    adminL1 = o.optString("admin_l1", ""),
                    adminL3 = o.optString("admin_l3", o.optString("name", "")),
                    version = o.optString("version").takeIf { it.isNotEmpty() },
                    totalSize = o.optLong("total_size", 0),
                    tileCount = o.optInt("tile_count", 0),
                    timestamp = o.optLong("timestamp", Long.MIN_VALUE).takeIf { it != Long.MIN_VALUE },
                ),
            )
        }
        // The total is the server's count, not the deduplicated size, so the two may differ.
        total to RegionPackageStore.dedupeListItemsByLatestVersion(items)
    }

    /**
     * Only tar_list, each tar_name and region_id are required; a tar without version gets "0.0.0".
     */
    fun parseDetailResponse(body: String): Result<RegionDetail> = runCatching {
        val root = JSONObject(body)
        val d = unwrapDetailPayload(root)
        val tarsArr = d.getJSONArray("tar_list")
        val tars = mutableListOf<TarInfo>()
        for (i in 0 until tarsArr.length()) {
            val t = tarsArr.getJSONObject(i)
            tars.add(
                TarInfo(
                    tarName = t.getString("tar_name"),
                    version = t.optString("version", "0.0.0"),
                    tarSize = t.optLong("tar_size", 0),
                    timestamp = t.optLong("timestamp", Long.MIN_VALUE).takeIf { it != Long.MIN_VALUE },
                    minZoom = t.optInt("min_zoom", 0),
                    maxZoom = t.optInt("max_zoom", 0),
                ),
            )
        }
        // Empty strings become null here, so an empty value looks the same as a missing key.
        RegionDetail(
            regionId = d.getInt("region_id"),
            version = d.optString("version").takeIf { it.isNotEmpty() },
            country = d.optString("country").takeIf { it.isNotEmpty() },
            adminL1 = d.optString("admin_l1").takeIf { it.isNotEmpty() },
            adminL2 = d.optString("admin_l2").takeIf { it.isNotEmpty() },
            adminL3 = d.optString("admin_l3").takeIf { it.isNotEmpty() },
            timestamp = d.optLong("timestamp", Long.MIN_VALUE).takeIf { it != Long.MIN_VALUE },
            totalSize = d.optLong("total_size", 0),
            tars = tars,
        )
    }

    /**
     * Example: {"code":0,"data":{…}} returns data; {"code":5,"message":"x"} throws "x"; code 0
     * without data, or no code at all, throws "unrecognized list JSON".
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
     * Same rules as unwrapListPayload, but a bare payload is recognised by tar_list.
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
