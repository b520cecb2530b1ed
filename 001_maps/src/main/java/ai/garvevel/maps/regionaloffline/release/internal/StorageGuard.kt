/*
 * Decides whether a tar download fits on disk. It adds headroom to the bytes still to download and
 * compares the total with the free space of the resources cache volume.
 */
package ai.garvevel.maps.regionaloffline.release.internal

import ai.garvevel.maps.storage.FileSource
import android.content.Context
import android.os.StatFs
import java.io.IOException

/** Checks free disk space before downloading tar packages. */
object StorageGuard {
    /**
     * This is 100 MiB, the least headroom ever required.
     */
    private const val MIN_HEADROOM_BYTES = 100L * 1024L * 1024L

    fun requiredBytes(remainingTarBytes: Long): Long {
        // Headroom is 20% of the remaining bytes, but never below 100 MiB. For example, 300 MiB
        // remaining needs 300 + 100 = 400 MiB, and 1000 MiB remaining needs 1000 + 200 = 1200 MiB.
        val headroom = maxOf(MIN_HEADROOM_BYTES, (remainingTarBytes * 0.2).toLong())
        return remainingTarBytes + headroom
    }

    fun availableBytes(context: Context): Long {
        val path = FileSource.getResourcesCachePath(context)
        // If StatFs throws, 0 is reported, so checkSpace fails whenever some space is needed.
        return runCatching { StatFs(path).availableBytes }.getOrDefault(0L)
    }

    fun checkSpace(context: Context, remainingTarBytes: Long): Result<Long> {
        val need = requiredBytes(remainingTarBytes)
        val avail = availableBytes(context)
        return if (avail >= need) {
            Result.success(avail)
        } else {
            Result.failure(
                IOException(
                    "need ${RegionalFormatUtils.formatBytes(need)}, available ${RegionalFormatUtils.formatBytes(avail)}"
                )
            )
        }
    }
}
