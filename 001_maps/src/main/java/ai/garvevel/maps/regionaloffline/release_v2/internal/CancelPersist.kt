package ai.garvevel.maps.regionaloffline.release_v2.internal

/**
 * Persists only the active data source's records, so records kept under other sources are left as
 * they are on disk.
 */
internal fun cancelPersist() {
    DownloadOrchestrator.persistForSource(DownloadOrchestrator.activeDataSourceId)
}
