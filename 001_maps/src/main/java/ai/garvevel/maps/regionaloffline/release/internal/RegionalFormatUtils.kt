/*
 * Formats a byte count in 1024-based units, e.g. 1536 gives "1.5 KB"; Locale.US keeps a dot
 * decimal separator.
 */
package ai.garvevel.maps.regionaloffline.release.internal

import java.util.Locale

object RegionalFormatUtils {

    fun formatBytes(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val kb = bytes / 1024.0
        if (kb < 1024) return "%.1f KB".format(Locale.US, kb)
        val mb = kb / 1024.0
        if (mb < 1024) return "%.1f MB".format(Locale.US, mb)
        val gb = mb / 1024.0
        return "%.2f GB".format(Locale.US, gb)
    }
}
