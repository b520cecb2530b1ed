/*
 * Parses major.minor.patch version strings and packs them into one integer, so bundle versions can
 * be stored and compared as plain numbers. The comparison helpers take those packed values.
 */
package ai.garvevel.maps.regionaloffline.ambient.bundle

internal object AmbientBundleVersion {
    data class Parsed(
        val major: Int,
        val minor: Int,
        val patch: Int,
    ) {
        /**
         * Each part gets three decimal places of room, so 1.2.3 packs to 1002003 and 2.0.0 to
         * 2000000.
         */
        val numeric: Int get() = major * 1_000_000 + minor * 1_000 + patch
        val string: String get() = "$major.$minor.$patch"
    }

    fun parse(version: String): Parsed? {
        val parts = version.trim().split('.')
        if (parts.size != 3) return null
        val major = parts[0].toIntOrNull() ?: return null
        val minor = parts[1].toIntOrNull() ?: return null
        val patch = parts[2].toIntOrNull() ?: return null
        if (major < 0 || minor < 0 || patch < 0) return null
        return Parsed(major, minor, patch)
    }

    fun numeric(version: String): Int? = parse(version)?.numeric

    fun isUpgrade(localNumeric: Int, remoteNumeric: Int): Boolean = remoteNumeric > localNumeric

    fun isSame(localNumeric: Int, remoteNumeric: Int): Boolean = remoteNumeric == localNumeric

    /**
     * A local value of 0 (nothing imported) is never a downgrade, whatever the remote value is.
     */
    fun isDowngrade(localNumeric: Int, remoteNumeric: Int): Boolean =
        localNumeric > 0 && remoteNumeric < localNumeric
}
