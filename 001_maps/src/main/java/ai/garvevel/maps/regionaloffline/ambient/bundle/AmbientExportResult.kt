/*
 * Holds an export's manifest, the written manifest and database files, and an optional gzip file.
 */
package ai.garvevel.maps.regionaloffline.ambient.bundle

import java.io.File

data class AmbientExportResult(
    val manifest: AmbientBundleManifest,
    val manifestFile: File,
    val dbFile: File,
    val gzipFile: File?
)
