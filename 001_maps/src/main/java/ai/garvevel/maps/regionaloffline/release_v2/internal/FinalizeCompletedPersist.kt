package ai.garvevel.maps.regionaloffline.release_v2.internal

/**
 * Writes only the data source named by the key, not every source.
 */
internal fun finalizeCompletedPersist(key: DownloadOrchestrator.TaskKey) {
    DownloadOrchestrator.persistForSource(key.dataSourceId)
}
