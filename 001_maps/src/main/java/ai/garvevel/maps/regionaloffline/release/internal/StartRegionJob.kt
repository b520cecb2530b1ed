/*
 * Starts the region's download by handing the record to DownloadOrchestrator.runRegion.
 */
package ai.garvevel.maps.regionaloffline.release.internal

internal class StartRegionJob(private val rec: DownloadTaskRecord) {
    suspend operator fun invoke() {
        DownloadOrchestrator.runRegion(rec)
    }
}
