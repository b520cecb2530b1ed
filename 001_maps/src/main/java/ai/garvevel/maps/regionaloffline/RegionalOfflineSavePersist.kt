package ai.garvevel.maps.regionaloffline

/**
 * Writes every record of the record's data source, not just this one.
 */
internal fun persistSavedRecord(rec: RegionalDownloadTaskRecord) {
    RegionalOfflineDownloadOrchestrator.persistForSource(rec.dataSourceId)
}
