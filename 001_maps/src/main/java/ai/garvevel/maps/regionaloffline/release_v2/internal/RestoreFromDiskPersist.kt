package ai.garvevel.maps.regionaloffline.release_v2.internal

/**
 * Rewrites every source, as a restore may touch records of any of them.
 */
internal fun restoreFromDiskPersist() {
    DownloadOrchestrator.persistAll()
}
