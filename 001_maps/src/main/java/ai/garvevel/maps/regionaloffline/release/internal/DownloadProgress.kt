/*
 * A snapshot of one region's download. Its percent maps byte counts onto phases: the package
 * download fills 0–90 and glyph or offline-display preparation fills 90–100.
 */
package ai.garvevel.maps.regionaloffline.release.internal

internal data class DownloadProgress(
    val regionId: Int,
    val state: DownloadTaskState,
    val aggregateDownloadedBytes: Long,
    val totalBytes: Long,
    val currentTarName: String?,
    val lastError: String?,
    val updatedAt: Long = System.currentTimeMillis(),
) {
    val percent: Int
        get() = computeMergedPercent(state, aggregateDownloadedBytes, totalBytes)

    companion object {
        const val TAR_PHASE_MAX_PERCENT = 90

        // A total of 0 or less gives 0 in every state, including COMPLETED. For example, with done
        // 500 and total 1000, DOWNLOADING_PACKAGE gives 500*90/1000 = 45, while PREPARING_GLYPHS
        // computes 50 and raises it to the floor of 90.
        fun computeMergedPercent(state: DownloadTaskState, done: Long, total: Long): Int {
            if (total <= 0L) return 0
            return when (state) {
                DownloadTaskState.DOWNLOADING_PACKAGE ->
                    ((done.coerceIn(0L, total) * TAR_PHASE_MAX_PERCENT) / total).toInt().coerceIn(0, TAR_PHASE_MAX_PERCENT)
                DownloadTaskState.PREPARING_GLYPHS, DownloadTaskState.PREPARING_OFFLINE_DISPLAY ->
                    ((done * 100) / total).toInt().coerceIn(TAR_PHASE_MAX_PERCENT, 100)
                DownloadTaskState.COMPLETED -> 100
                else -> ((done * 100) / total).toInt().coerceIn(0, 100)
            }
        }
    }
}
