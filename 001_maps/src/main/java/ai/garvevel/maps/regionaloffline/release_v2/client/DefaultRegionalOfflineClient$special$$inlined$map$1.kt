package ai.garvevel.maps.regionaloffline.release_v2.client

import ai.garvevel.maps.regionaloffline.release_v2.internal.DownloadProgress

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A cold flow: each collect subscribes to the source again and maps its emissions lazily.
 */
internal class ProgressMappingFlow(private val source: Flow<Map<Int, DownloadProgress>>) : Flow<Map<Int, OfflineDownloadProgress>> {
    override suspend fun collect(collector: FlowCollector<Map<Int, OfflineDownloadProgress>>) {
            source.collect(ProgressMappingCollector(collector))
        }
}
