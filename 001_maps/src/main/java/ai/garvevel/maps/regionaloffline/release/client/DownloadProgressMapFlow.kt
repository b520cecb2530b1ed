package ai.garvevel.maps.regionaloffline.release.client

import ai.garvevel.maps.regionaloffline.release.internal.DownloadProgress
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Cold wrapper: each collect collects the source again and maps every emission to public progress
 * values.
 */
private class DownloadProgressMapFlow(
    private val source: Flow<Map<Int, DownloadProgress>>
) : Flow<Map<Int, OfflineDownloadProgress>> {
    override suspend fun collect(collector: FlowCollector<Map<Int, OfflineDownloadProgress>>) {
        source.collect(DownloadProgressMapCollector(collector))
    }
}
