/*
 * Persists records of the currently active data source through DownloadOrchestrator.
 */
package ai.garvevel.maps.regionaloffline.release.internal

internal class PersistActiveSourceOnCancel {
    suspend operator fun invoke() {
        DownloadOrchestrator.persistForSource(DownloadOrchestrator.activeDataSourceId)
    }
}
