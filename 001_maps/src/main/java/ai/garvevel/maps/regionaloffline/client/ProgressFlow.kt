package ai.garvevel.maps.regionaloffline.client

import ai.garvevel.maps.regionaloffline.RegionalDownloadProgress

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Wraps the internal progress flow so collectors receive public progress values.
 */
private class ProgressFlow(
    private val flow: Flow<Map<Int, RegionalDownloadProgress>>
) : Flow<Map<Int, OfflineDownloadProgress>> {
    /**
     * Each collection collects the wrapped flow again, through a fresh converting collector.
     */
    override suspend fun collect(collector: FlowCollector<Map<Int, OfflineDownloadProgress>>) {
        flow.collect(MapProgressCollector(collector))
    }
}
