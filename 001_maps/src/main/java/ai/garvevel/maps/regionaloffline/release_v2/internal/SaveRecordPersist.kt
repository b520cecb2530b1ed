package ai.garvevel.maps.regionaloffline.release_v2.internal

/**
 * Persists the whole data source of this record, not the record alone.
 */
internal fun saveRecordPersist(rec: DownloadTaskRecord) {
    DownloadOrchestrator.persistForSource(rec.dataSourceId)
}
