package ai.garvevel.maps.regionaloffline.release_v2.client

import kotlinx.coroutines.flow.FlowCollector

    /**
     * Forwards each progress snapshot to every registered listener.
     */
    internal class ProgressListenerCollector(private val client: DefaultRegionalOfflineClient) : FlowCollector<Map<Int, OfflineDownloadProgress>> {
        override suspend fun emit(value: Map<Int, OfflineDownloadProgress>) {
            // Returns early so no listener iteration happens when nobody is registered.
            if (client.downloadProgressListeners.isEmpty()) return
            client.downloadProgressListeners.forEach { it.onDownloadProgress(value) }
        }
    }
