package ai.garvevel.maps.regionaloffline.release_v2.preview.store

/**
 * Summary of a preview import.
 */
internal data class PreviewImportMarker(
    val bundleVersion: String,
    val bundleVersionNumeric: Int,
    val importedCount: Int,
    val overwrittenCount: Int,
    val importedAt: Long,
)
