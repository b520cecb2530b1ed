/*
 * Persists records of the data source named by the given task key.
 */
package ai.garvevel.maps.regionaloffline.release.internal

internal class PersistFinalizedSource(private val key: DownloadOrchestrator.TaskKey) {
    suspend operator fun invoke() {
        DownloadOrchestrator.persistForSource(key.dataSourceId)
    }
}
