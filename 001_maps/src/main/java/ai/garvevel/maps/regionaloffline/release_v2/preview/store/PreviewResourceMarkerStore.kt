/*
 * Reads and writes a JSON marker for each data source that records the last preview bundle import,
 * at a path from RegionalStoragePaths. The importer reads the marker for its downgrade check and
 * writes it after installing. The readiness check combines the marker with the installed database
 * file.
 */
package ai.garvevel.maps.regionaloffline.release_v2.preview.store

import ai.garvevel.maps.regionaloffline.ambient.bundle.AmbientBundleConfig
import ai.garvevel.maps.regionaloffline.ambient.bundle.AmbientBundleManifest
import ai.garvevel.maps.regionaloffline.ambient.bundle.AmbientBundleVersion
import ai.garvevel.maps.regionaloffline.ambient.bundle.AmbientImportMergePolicy
import ai.garvevel.maps.regionaloffline.release_v2.internal.RegionalStoragePaths

import android.content.Context

import java.io.File

import org.json.JSONObject

internal object PreviewResourceMarkerStore {
    fun markerFile(context: Context, dataSourceId: Int): File =
        RegionalStoragePaths.previewResourcesMarkerFile(context, dataSourceId)

    /**
     * Returns null when the file is absent or its text does not parse as JSON. Missing keys fall
     * back to "" or 0.
     */
    fun readMarker(context: Context, dataSourceId: Int): PreviewImportMarker? {
        val file = markerFile(context, dataSourceId)
        if (!file.isFile) {
            return null
        }
        return runCatching {
            val json = JSONObject(file.readText())
            PreviewImportMarker(
                bundleVersion = json.optString("bundleVersion", ""),
                bundleVersionNumeric = json.optInt("bundleVersionNumeric", 0),
                importedCount = json.optInt("importedCount", 0),
                overwrittenCount = json.optInt("overwrittenCount", 0),
                importedAt = json.optLong("importedAt", 0L),
            )
        }.getOrNull()
    }

    /**
     * Returns true only if the database file is non-empty, the marker exists with a positive
     * count, and the configured version parses. The marker version must also be at least the
     * configured one: a marker at 3 with a config at 2 is ready, but with a config at 4 it is not.
     */
    fun isImportMarkerReady(context: Context, dataSourceId: Int, bundleConfig: AmbientBundleConfig): Boolean {
        val db = RegionalStoragePaths.previewResourcesDbFile(context, dataSourceId)
        if (!(db.isFile && db.length() > 0L)) {
            return false
        }
        val marker = readMarker(context, dataSourceId) ?: return false
        // A marker whose count keys are missing reads as 0 + 0, so it counts as not ready.
        if (marker.importedCount + marker.overwrittenCount <= 0) {
            return false
        }
        // A configured version with no numeric form makes the check fail rather than pass.
        val requiredNumeric = AmbientBundleVersion.numeric(bundleConfig.bundleVersion) ?: return false
        return marker.bundleVersionNumeric >= requiredNumeric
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
        // importedAt is the wall-clock time of this write, not the manifest's time.
        val json =
            JSONObject()
                .put("bundleVersion", manifest.bundleVersion)
                .put("bundleVersionNumeric", manifest.bundleVersionNumeric)
                .put("mergeMode", mergePolicy.name)
                .put("importedCount", importedCount)
                .put("skippedCount", skippedCount)
                .put("overwrittenCount", overwrittenCount)
                .put("importedAt", System.currentTimeMillis())
                .put("seedStatus", manifest.seedStatus)
        // Creating the parent directories first lets the first write succeed. writeText then
        // replaces any earlier marker in full.
        markerFile(context, dataSourceId).parentFile?.mkdirs()
        markerFile(context, dataSourceId).writeText(json.toString())
    }
}
