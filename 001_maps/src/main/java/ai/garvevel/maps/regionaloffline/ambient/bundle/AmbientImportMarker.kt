/*
 * Records an imported bundle's version, its entry counts and the import timestamp.
 */
package ai.garvevel.maps.regionaloffline.ambient.bundle

data class AmbientImportMarker(
    val bundleVersion: String,
    val bundleVersionNumeric: Int,
    val importedCount: Int,
    val overwrittenCount: Int,
    val importedAt: Long
)
