/*
 * Plain record of one tar's install state, with a nullable database path and last error.
 */
package ai.garvevel.maps.regionaloffline.release_v2.internal

internal data class TarInstallRecord(
    val tarName: String,
    val version: String,
    val status: String,
    val stem: String,
    val dbRelativePath: String?,
    val lastError: String?,
)
