/*
 * Public download states that mirror the internal task states one-to-one, except that glyph
 * preparation is merged with offline-display preparation.
 */
package ai.garvevel.maps.regionaloffline.release_v2.client

import ai.garvevel.maps.regionaloffline.release_v2.internal.DownloadTaskState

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
  CANCELLED;

  companion object {
    /**
     * The when is an exhaustive expression with no else branch, so adding an internal state breaks
     * compilation until it is mapped here. Internal PREPARING_GLYPHS is reported as
     * PREPARING_OFFLINE_DISPLAY, so callers see a single preparation phase.
     */
    internal fun from(state: DownloadTaskState): OfflineDownloadState {
      return when (state) {
        DownloadTaskState.QUEUED -> QUEUED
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
}
