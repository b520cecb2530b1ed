package ai.garvevel.maps.regionaloffline

/**
 * Persists records for whichever data source is active at call time, not necessarily the one the
 * cancelled task belonged to.
 */
internal fun persistCancelledSource() {
    RegionalOfflineDownloadOrchestrator.persistForSource(RegionalOfflineDownloadOrchestrator.activeDataSourceId)
}
