/*
 * Reports an import's manifest, the merge policy used, and its imported, skipped and overwritten
 * entry counts.
 */
package ai.garvevel.maps.regionaloffline.ambient.bundle

data class AmbientImportResult(
    val manifest: AmbientBundleManifest,
    val mergePolicy: AmbientImportMergePolicy,
    val importedCount: Int,
    val skippedCount: Int,
    val overwrittenCount: Int
)
