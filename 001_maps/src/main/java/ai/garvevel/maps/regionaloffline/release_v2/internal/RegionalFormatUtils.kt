/*
 * Formats byte counts as readable sizes with 1024-based units and US-locale decimals.
 */
package ai.garvevel.maps.regionaloffline.release_v2.internal

import java.util.Locale

internal object RegionalFormatUtils {

    fun formatBytes(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val kb = bytes / 1024.0
        // For example, 1536 bytes gives 1.5 KB.
        if (kb < 1024) return String.format(Locale.US, "%.1f KB", kb)
        val mb = kb / 1024.0
        if (mb < 1024) return String.format(Locale.US, "%.1f MB", mb)
        val gb = mb / 1024.0
        return String.format(Locale.US, "%.2f GB", gb)
    }
}
