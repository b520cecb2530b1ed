/*
 * Holds a server-sent bundle manifest and builds it from a JSON object. fromJson requires
 * dataSourceId and bundleVersion and fills defaults for the other keys.
 */
package ai.garvevel.maps.regionaloffline.ambient.bundle

import org.json.JSONObject

/**
 * Server manifest describing an Ambient cache bundle.
 */
public data class AmbientBundleManifest(
    val schema: Int,
    val dataSourceId: Int,
    val provider: String,
    val bundleVersion: String,
    val bundleVersionNumeric: Int,
    val seedStatus: String,
    val entrySummary: AmbientEntrySummary?,
    val urls: List<String>,
    val dbSha256: String?
) {
    /**
     * Only the exact string "complete" counts, and a manifest without seedStatus is complete
     * because fromJson defaults it.
     */
    val isComplete: Boolean get() = seedStatus == "complete"

    public companion object {
        /**
         * getInt and getString throw JSONException when dataSourceId or bundleVersion is missing;
         * urls come from the caller, not the JSON.
         */
        public fun fromJson(json: JSONObject, urls: List<String> = emptyList()): AmbientBundleManifest {
            // Stays null when entrySummary is absent; inside it, each missing count reads as 0.
            val summary = json.optJSONObject("entrySummary")?.let {
                AmbientEntrySummary(
                    required = it.optInt("required"),
                    cached = it.optInt("cached"),
                    failed = it.optInt("failed"),
                    excluded404 = it.optInt("excluded404")
                )
            }
            // A JSON bundleVersionNumeric wins; otherwise it is derived from bundleVersion, or 0
            // when that yields null. A missing or blank dbSha256 becomes null.
            return AmbientBundleManifest(
                schema = json.optInt("schema", 1),
                dataSourceId = json.getInt("dataSourceId"),
                provider = json.optString("provider", ""),
                bundleVersion = json.getString("bundleVersion"),
                bundleVersionNumeric = json.optInt(
                    "bundleVersionNumeric",
                    AmbientBundleVersion.numeric(json.getString("bundleVersion")) ?: 0
                ),
                seedStatus = json.optString("seedStatus", "complete"),
                entrySummary = summary,
                urls = urls,
                dbSha256 = json.optString("dbSha256").takeIf { it.isNotBlank() }
            )
        }
    }
}
