/*
 * Persists records of the data source that the given record belongs to.
 */
package ai.garvevel.maps.regionaloffline.release.internal

internal class PersistSavedRecord(private val rec: DownloadTaskRecord) {
    suspend operator fun invoke() {
        DownloadOrchestrator.persistForSource(rec.dataSourceId)
    }
}
