/*
 * Checks free space before writing tar data by comparing the remaining tar bytes plus headroom
 * against the free bytes on the volume holding the resources cache.
 */
package ai.garvevel.maps.regionaloffline.release_v2.internal

import ai.garvevel.maps.storage.FileSource
import android.content.Context
import android.os.StatFs
import java.io.IOException
import kotlin.math.max

internal object StorageGuard {
    private const val MIN_HEADROOM_BYTES = 100L * 1024 * 1024

    fun requiredBytes(remainingTarBytes: Long): Long {
        // Headroom is 20% of the remaining bytes but at least 100 MiB, so 200 MiB remaining needs
        // 300 MiB and 1000 MiB needs 1200 MiB.
        val headroom = max(MIN_HEADROOM_BYTES, (remainingTarBytes * 0.2).toLong())
        return remainingTarBytes + headroom
    }

    fun availableBytes(context: Context): Long {
        val path: String = FileSource.getResourcesCachePath(context)
        return runCatching {
            StatFs(path).availableBytes
        }.getOrDefault(0L)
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
