package ai.garvevel.maps.regionaloffline.release_v2.internal

/**
 * Suspends until runRegion returns for this record.
 */
internal suspend fun startRegionJob(rec: DownloadTaskRecord) {
    DownloadOrchestrator.runRegion(rec)
}
