package ai.garvevel.maps.regionaloffline.client

import ai.garvevel.maps.regionaloffline.RegionalDownloadProgress

import kotlinx.coroutines.flow.FlowCollector

/**
 * Converts internal progress events into the public progress model.
 */
private class MapProgressCollector(
    private val collector: FlowCollector<Map<Int, OfflineDownloadProgress>>
) : FlowCollector<Map<Int, RegionalDownloadProgress>> {
    override suspend fun emit(value: Map<Int, RegionalDownloadProgress>) {
        // Keys stay the same; only each value is converted, so region ids survive.
        collector.emit(value.mapValues { OfflineDownloadProgress.from(it.value) })
    }
}
