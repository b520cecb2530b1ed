package ai.garvevel.maps.regionaloffline.release_v2.client

import ai.garvevel.maps.regionaloffline.release_v2.internal.DownloadOrchestrator
import ai.garvevel.maps.regionaloffline.release_v2.internal.RegionDetail

import kotlinx.coroutines.CoroutineScope

internal class DownloadEnqueue(
    private val client: DefaultRegionalOfflineClient,
    private val regionId: Int,
    private val detail: RegionDetail,
    private val json: String,
    private val clearBefore: Boolean
) : suspend (CoroutineScope) -> Unit {
    /**
     * The active data source is set before enqueueing, so the orchestrator works against the
     * session's current source.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        DownloadOrchestrator.setActiveDataSource(client.session.dataSourceId)
        // When clearBefore is true, existing tar data for the region is cleared before the
        // download starts.
        client.session.enqueueDownload(regionId, detail, json, clearBefore)
    }
}
