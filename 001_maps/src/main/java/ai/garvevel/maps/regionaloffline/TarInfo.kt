/*
 * Describes one tar archive. stem strips at most one gz suffix and then one tar suffix, so
 * sh.tar.gz gives sh.
 */
package ai.garvevel.maps.regionaloffline

data class TarInfo(
    val tarName: String,
    /** 内容版本。 */
    val version: String,
    val tarSize: Long,
    val timestamp: Long?,
    val minZoom: Int,
    val maxZoom: Int,
) {
    /** 去掉 `.tar` / `.tar.gz` 后缀（含全大写形式）后的 stem。 */
    val stem: String
        get() = tarName.removeSuffix(".gz").removeSuffix(".GZ").removeSuffix(".tar").removeSuffix(".TAR")
}
