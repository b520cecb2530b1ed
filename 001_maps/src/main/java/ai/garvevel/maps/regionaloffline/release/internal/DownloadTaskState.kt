/*
 * Lists the stages of a region download task and maps stored state names back to values, folding
 * both glyph-preparation names into PREPARING_OFFLINE_DISPLAY.
 */
package ai.garvevel.maps.regionaloffline.release.internal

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

        /**
         * Unrecognised names fall back to QUEUED, so this never throws.
         */
        fun fromPersisted(value: String): DownloadTaskState =
            when (value) {
                LEGACY_PREPARING_GLYPHS -> PREPARING_OFFLINE_DISPLAY
                "PREPARING_GLYPHS" -> PREPARING_OFFLINE_DISPLAY
                else -> runCatching { valueOf(value) }.getOrDefault(QUEUED)
            }
    }
}
