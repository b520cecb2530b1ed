/*
 * Keeps a small JSON marker file per data source under the app's files directory that records the
 * last ambient bundle import. writeImportRecord stores the manifest's version, the merge mode, the
 * counts and a timestamp. readMarker parses the file back, and the other readers build on it.
 * isImportMarkerReady compares the stored numeric version with the one parsed from the configured
 * bundle version string.
 */
package ai.garvevel.maps.regionaloffline.ambient.bundle

import android.content.Context
import java.io.File
import org.json.JSONObject

internal object AmbientBundleStore {
    /**
     * The leading dot keeps the marker hidden, and it sits beside the data source's other regional
     * offline files.
     */
    private const val MARKER_FILE = ".ambient_bundle_import.json"

    /**
     * Creates the per-source directory as a side effect, so both readers and writers can use the
     * returned path without checking it first.
     */
    private fun markerFile(context: Context, dataSourceId: Int): File {
        val dir = File(context.filesDir, "regional_offline/ds$dataSourceId")
        dir.mkdirs()
        return File(dir, MARKER_FILE)
    }

    /**
     * Returns null when the file is missing or its text is not valid JSON. Keys that are absent
     * fall back to empty or zero defaults instead of failing.
     */
    fun readMarker(context: Context, dataSourceId: Int): AmbientImportMarker? {
        val file = markerFile(context, dataSourceId)
        if (!file.isFile) return null
        return runCatching {
            val json = JSONObject(file.readText())
            AmbientImportMarker(
                bundleVersion = json.optString("bundleVersion", ""),
                bundleVersionNumeric = json.optInt("bundleVersionNumeric", 0),
                importedCount = json.optInt("importedCount", 0),
                overwrittenCount = json.optInt("overwrittenCount", 0),
                importedAt = json.optLong("importedAt", 0L),
            )
        }.getOrNull()
    }

    /** Checks only the import marker against the configured bundle version. */
    fun isImportMarkerReady(
        context: Context,
        dataSourceId: Int,
        bundleConfig: AmbientBundleConfig,
    ): Boolean {
        val marker = readMarker(context, dataSourceId) ?: return false
        // A marker whose import wrote nothing (imported plus overwritten is 0 or less) does not
        // count as ready, even if its version is new enough.
        if (marker.importedCount + marker.overwrittenCount <= 0) return false
        // A configured version that does not parse as major.minor.patch makes the check fail
        // rather than pass.
        val required = AmbientBundleVersion.numeric(bundleConfig.bundleVersion) ?: return false
        // For example, a stored 1002003 against a required "1.2.0" (1002000) is ready, because
        // newer imports also satisfy the check.
        return marker.bundleVersionNumeric >= required
    }

    /**
     * 0 means no marker or an unreadable one, which AmbientBundleVersion.isDowngrade treats as
     * nothing installed.
     */
    fun readImportedNumeric(context: Context, dataSourceId: Int): Int {
        return readMarker(context, dataSourceId)?.bundleVersionNumeric ?: 0
    }

    fun writeImportRecord(
        context: Context,
        dataSourceId: Int,
        manifest: AmbientBundleManifest,
        mergePolicy: AmbientImportMergePolicy,
        importedCount: Int,
        skippedCount: Int,
        overwrittenCount: Int,
    ) {
        // skippedCount, mergeMode and seedStatus are written, but readMarker does not read them
        // back.
        val json = JSONObject()
            .put("bundleVersion", manifest.bundleVersion)
            .put("bundleVersionNumeric", manifest.bundleVersionNumeric)
            .put("mergeMode", mergePolicy.name)
            .put("importedCount", importedCount)
            .put("skippedCount", skippedCount)
            .put("overwrittenCount", overwrittenCount)
            .put("importedAt", System.currentTimeMillis())
            .put("seedStatus", manifest.seedStatus)
        // Overwrites any earlier marker, so only the latest import is recorded.
        markerFile(context, dataSourceId).writeText(json.toString())
    }
}
