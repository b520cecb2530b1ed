/*
 * Names four actions that can be requested on a download: pause, resume, cancel, delete.
 */
package ai.garvevel.maps.regionaloffline.release.client

enum class DownloadAction {
    PAUSE,
    RESUME,
    CANCEL,
    DELETE,
}
