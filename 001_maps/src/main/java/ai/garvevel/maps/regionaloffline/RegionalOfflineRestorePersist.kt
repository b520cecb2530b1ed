package ai.garvevel.maps.regionaloffline

/**
 * Writes the records of every data source after a restore.
 */
internal fun persistAllAfterRestore() {
    RegionalOfflineDownloadOrchestrator.persistAll()
}
