/*
 * Formats byte counts for display in 1024-based units, using the largest unit whose value stays
 * below 1024.
 */
package ai.garvevel.maps.regionaloffline

import java.util.Locale

object RegionalOfflineFormatUtils {

  fun formatBytes(bytes: Long): String {
    if (bytes < 1024L) return "$bytes B"
    val kb = bytes / 1024.0
    // For example, 1536 gives "1.5 KB"; Locale.US keeps the decimal point a dot.
    if (kb < 1024.0) return String.format(Locale.US, "%.1f KB", kb)
    val mb = kb / 1024.0
    if (mb < 1024.0) return String.format(Locale.US, "%.1f MB", mb)
    val gb = mb / 1024.0
    return String.format(Locale.US, "%.2f GB", gb)
  }
}
