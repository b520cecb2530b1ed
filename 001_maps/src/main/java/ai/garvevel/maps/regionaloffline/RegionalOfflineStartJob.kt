package ai.garvevel.maps.regionaloffline

/**
 * Suspends until runRegion returns.
 */
internal suspend fun startRegionJob(rec: RegionalDownloadTaskRecord) {
    RegionalOfflineDownloadOrchestrator.runRegion(rec)
}
