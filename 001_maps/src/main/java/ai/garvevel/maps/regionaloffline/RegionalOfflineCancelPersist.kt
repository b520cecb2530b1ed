package ai.garvevel.maps.regionaloffline

/**
 * Persists the records of the data source the cancelled task belonged to.
 */
internal fun persistCancelledSource(dataSourceId: Int) {
    RegionalOfflineDownloadOrchestrator.persistForSource(dataSourceId)
}
