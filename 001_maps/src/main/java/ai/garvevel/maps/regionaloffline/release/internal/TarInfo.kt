/*
 * Describes one tar package; stem strips one gzip then one tar suffix, so "a.tar.gz" gives "a".
 */
package ai.garvevel.maps.regionaloffline.release.internal

internal data class TarInfo(
    val tarName: String,
    val version: String,
    val tarSize: Long,
    val timestamp: Long?,
    val minZoom: Int,
    val maxZoom: Int
) {
    val stem: String get() = tarName.removeSuffix(".gz").removeSuffix(".GZ")
        .removeSuffix(".tar").removeSuffix(".TAR")
}
