/*
 * Decides whether the resources cache volume has room for the rest of a tar download plus
 * headroom. It measures the same base path that regional_offline/ lives under. checkSpace combines
 * the required and available byte counts into a Result that carries the available bytes on
 * success.
 */
package ai.garvevel.maps.regionaloffline

import ai.garvevel.maps.storage.FileSource
import android.content.Context
import android.os.StatFs
import java.io.IOException

/** Free-space checks using the same [resources cache][FileSource] base as `regional_offline/`. */
object RegionalOfflineStorageGuard {
    /**
     * 100 MiB (104,857,600 bytes).
     */
    private const val MIN_HEADROOM_BYTES = 100L * 1024L * 1024L

    /** tar remaining + buffer (20%, min 100 MB) */
    fun requiredBytes(remainingTarBytes: Long): Long {
        // Example: 200 MiB remaining gives 20% = 41,943,040 bytes, below the floor, so extra is
        // 104,857,600 and the requirement is 314,572,800. For 1 GiB the 20% share wins.
        val extra = maxOf(MIN_HEADROOM_BYTES, (remainingTarBytes * 0.2).toLong())
        return remainingTarBytes + extra
    }

    fun availableBytes(context: Context): Long {
        val path = FileSource.getResourcesCachePath(context)
        // If StatFs fails this reports 0, so checkSpace then fails for any non-negative remaining
        // size, since the requirement is at least 100 MiB.
        return runCatching { StatFs(path).availableBytes }.getOrDefault(0L)
    }

    fun checkSpace(context: Context, remainingTarBytes: Long): Result<Long> {
        val required = requiredBytes(remainingTarBytes)
        val available = availableBytes(context)
        return if (available >= required) {
            Result.success(available)
        } else {
            Result.failure(
                IOException(
                    "need ${RegionalOfflineFormatUtils.formatBytes(required)}, " +
                        "available ${RegionalOfflineFormatUtils.formatBytes(available)}",
                ),
            )
        }
    }
}
