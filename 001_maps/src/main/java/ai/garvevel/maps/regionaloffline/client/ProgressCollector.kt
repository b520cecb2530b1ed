package ai.garvevel.maps.regionaloffline.client

import kotlinx.coroutines.flow.FlowCollector

/**
 * Adapter that forwards progress updates to the public listener.
 */
private class ProgressCollector(
    private val listener: OfflineDownloadProgressListener
) : FlowCollector<Map<Int, OfflineDownloadProgress>> {
    /**
     * Each emitted map, keyed by region id, is passed unchanged to the listener.
     */
    override suspend fun emit(value: Map<Int, OfflineDownloadProgress>) {
        listener.onProgress(value)
    }
}
