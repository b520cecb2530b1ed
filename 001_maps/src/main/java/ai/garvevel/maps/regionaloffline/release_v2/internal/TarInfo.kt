/*
 * Holds metadata for one region tar archive and derives its stem.
 */
package ai.garvevel.maps.regionaloffline.release_v2.internal

internal data class TarInfo(
    val tarName: String,
    val version: String,
    val tarSize: Long,
    val timestamp: Long?,
    val minZoom: Int,
    val maxZoom: Int,
) {
    /**
     * Removes .gz then .tar, each only in all-lower or all-upper case, so "area.tar.gz" gives
     * "area".
     */
    val stem: String get() = tarName.removeSuffix(".gz").removeSuffix(".GZ").removeSuffix(".tar").removeSuffix(".TAR")
}
