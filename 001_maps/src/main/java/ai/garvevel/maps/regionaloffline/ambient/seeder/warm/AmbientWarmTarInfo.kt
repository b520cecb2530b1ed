/*
 * Holds one warm tile archive's name, version and byte size.
 */
package ai.garvevel.maps.regionaloffline.ambient.seeder.warm

internal data class AmbientWarmTarInfo(
    val tarName: String,
    val version: String,
    val tarSize: Long
) {
    /**
     * Strips a .gz ending and then a .tar ending, so map.tar.gz gives map.
     */
    val stem: String
        get() = tarName
            .removeSuffix(".gz")
            .removeSuffix(".GZ")
            .removeSuffix(".tar")
            .removeSuffix(".TAR")
}
