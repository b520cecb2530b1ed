package ai.garvevel.maps.regionaloffline.release.client

import kotlinx.coroutines.flow.FlowCollector

private class DownloadProgressWarmObserver(
    private val client: RegionalOfflineClient
) : FlowCollector<Map<Int, OfflineDownloadProgress>> {

    override suspend fun emit(value: Map<Int, OfflineDownloadProgress>) {
        val states = value.mapValues { it.value.state }
        // Only regions that have just entered PREPARING_OFFLINE_DISPLAY count, so a region staying
        // in that state warms once.
        val preparing = states.filter { (regionId, state) ->
            state == OfflineDownloadState.PREPARING_OFFLINE_DISPLAY &&
                client.lastDownloadStates[regionId] != OfflineDownloadState.PREPARING_OFFLINE_DISPLAY
        }.keys
        // Stores the previous states before the early return, so the next emission compares
        // against this one.
        client.lastDownloadStates = states
        if (preparing.isEmpty()) return
        // Does nothing when no download page or engine map view is open.
        client.downloadPageSession?.engineMapView?.let(client::schedulePendingDisplayWarm)
    }
}
