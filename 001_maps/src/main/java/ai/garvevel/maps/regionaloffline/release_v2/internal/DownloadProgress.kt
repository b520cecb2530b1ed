/*
 * Holds a snapshot of one region's download and derives a completion percentage from its byte
 * counts.
 */
package ai.garvevel.maps.regionaloffline.release_v2.internal

internal data class DownloadProgress(
    val regionId: Int,
    val state: DownloadTaskState,
    val aggregateDownloadedBytes: Long,
    val totalBytes: Long,
    val currentTarName: String?,
    val lastError: String?,
    val updatedAt: Long = System.currentTimeMillis()
) {
    val percent: Int
        get() = computePercent(state, aggregateDownloadedBytes, totalBytes)

    companion object {
        fun computePercent(state: DownloadTaskState, done: Long, total: Long): Int {
            // A zero or negative total gives 0, even when COMPLETED, because this check runs
            // first.
            if (total <= 0L) return 0
            if (state == DownloadTaskState.COMPLETED) return 100
            // Multiplying before dividing keeps precision: 250 of 1000 gives 25, and an overshoot
            // is clamped to 100.
            return ((done * 100L) / total).toInt().coerceIn(0, 100)
        }
    }
}
