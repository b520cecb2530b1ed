/*
 * Lists the pause, resume, cancel and delete actions for downloads.
 */
package ai.garvevel.maps.regionaloffline.client

enum class DownloadAction { PAUSE, RESUME, CANCEL, DELETE }
