/*
 * Names the states a regional download task can be in. fromPersisted reads a stored name: the
 * value of LEGACY_PREPARING_GLYPHS and "PREPARING_GLYPHS" both become PREPARING_OFFLINE_DISPLAY,
 * and any unknown name becomes QUEUED.
 */
package ai.garvevel.maps.regionaloffline.release_v2.internal

internal enum class DownloadTaskState {
    QUEUED,
    PREPARING_GLYPHS,
    PREPARING_OFFLINE_DISPLAY,
    DOWNLOADING_PACKAGE,
    PAUSED_USER,
    PAUSED_NETWORK,
    FAILED_STORAGE,
    FAILED,
    COMPLETED,
    CANCELLED,
    ;

    companion object {
        const val LEGACY_PREPARING_GLYPHS = "PREFETCHING_STYLE"

        fun fromPersisted(value: String): DownloadTaskState = when (value) {
            LEGACY_PREPARING_GLYPHS -> PREPARING_OFFLINE_DISPLAY
            "PREPARING_GLYPHS" -> PREPARING_OFFLINE_DISPLAY
            else -> runCatching { valueOf(value) }.getOrDefault(QUEUED)
        }
    }
}
