package ai.garvevel.maps.regionaloffline.release_v2.client

/**
 * Runtime download transport actions.
 */
enum class DownloadAction {
    /**
     * Pause, resume and cancel act on a transfer that is running.
     */
    PAUSE,
    RESUME,
    CANCEL,
    DELETE,
}
