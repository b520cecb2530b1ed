/*
 * Persists every data source's records in one DownloadOrchestrator.persistAll call.
 */
package ai.garvevel.maps.regionaloffline.release.internal

internal class PersistAllOnRestore {
    suspend operator fun invoke() {
        DownloadOrchestrator.persistAll()
    }
}
