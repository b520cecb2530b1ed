/*
 * Immutable per-tar record; database path and last error may be null.
 */
package ai.garvevel.maps.regionaloffline.release.internal

internal data class TarInstallRecord(
    val tarName: String,
    val version: String,
    val status: String,
    val stem: String,
    val dbRelativePath: String?,
    val lastError: String?,
)
