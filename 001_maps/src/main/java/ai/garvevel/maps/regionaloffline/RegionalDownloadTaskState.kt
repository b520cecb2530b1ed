/*
 * Lifecycle states of a regional download task, shared by progress snapshots and task records.
 */
package ai.garvevel.maps.regionaloffline

enum class RegionalDownloadTaskState {
    QUEUED,
    PREFETCHING_STYLE,
    DOWNLOADING,
    PAUSED_USER,
    PAUSED_NETWORK,
    FAILED_STORAGE,
    FAILED,
    COMPLETED,
    CANCELLED
}
