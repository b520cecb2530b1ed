/*
 * Public download state exposed to clients, translated from the internal DownloadTaskState by
 * from. Because that when is an expression with no else branch, it must cover every internal
 * value, so adding an internal state breaks compilation until it is mapped here.
 */
package ai.garvevel.maps.regionaloffline.release.client

import ai.garvevel.maps.regionaloffline.release.internal.DownloadTaskState

enum class OfflineDownloadState {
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
        fun from(state: DownloadTaskState): OfflineDownloadState =
            when (state) {
                DownloadTaskState.QUEUED -> QUEUED
                // Internal glyph preparation is reported to clients as PREPARING_OFFLINE_DISPLAY
                // rather than as PREPARING_GLYPHS.
                DownloadTaskState.PREPARING_GLYPHS -> PREPARING_OFFLINE_DISPLAY
                DownloadTaskState.PREPARING_OFFLINE_DISPLAY -> PREPARING_OFFLINE_DISPLAY
                DownloadTaskState.DOWNLOADING_PACKAGE -> DOWNLOADING_PACKAGE
                DownloadTaskState.PAUSED_USER -> PAUSED_USER
                DownloadTaskState.PAUSED_NETWORK -> PAUSED_NETWORK
                DownloadTaskState.FAILED_STORAGE -> FAILED_STORAGE
                DownloadTaskState.FAILED -> FAILED
                DownloadTaskState.COMPLETED -> COMPLETED
                DownloadTaskState.CANCELLED -> CANCELLED
            }
    }
}
