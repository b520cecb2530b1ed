/*
 * Mirrors RegionalDownloadTaskState one-to-one, so client code can read a download's state without
 * using the internal task enum.
 */
package ai.garvevel.maps.regionaloffline.client

import ai.garvevel.maps.regionaloffline.RegionalDownloadTaskState

enum class OfflineDownloadState {
    QUEUED,
    PREFETCHING_STYLE,
    DOWNLOADING,
    PAUSED_USER,
    PAUSED_NETWORK,
    FAILED_STORAGE,
    FAILED,
    COMPLETED,
    CANCELLED;

    companion object {
        /**
         * The when has no else branch, so a new value in RegionalDownloadTaskState stops this from
         * compiling until a case is added for it. Each value maps to the client constant of the
         * same name.
         */
        fun from(state: RegionalDownloadTaskState): OfflineDownloadState =
            when (state) {
                RegionalDownloadTaskState.QUEUED -> QUEUED
                RegionalDownloadTaskState.PREFETCHING_STYLE -> PREFETCHING_STYLE
                RegionalDownloadTaskState.DOWNLOADING -> DOWNLOADING
                RegionalDownloadTaskState.PAUSED_USER -> PAUSED_USER
                RegionalDownloadTaskState.PAUSED_NETWORK -> PAUSED_NETWORK
                RegionalDownloadTaskState.FAILED_STORAGE -> FAILED_STORAGE
                RegionalDownloadTaskState.FAILED -> FAILED
                RegionalDownloadTaskState.COMPLETED -> COMPLETED
                RegionalDownloadTaskState.CANCELLED -> CANCELLED
            }
    }
}
