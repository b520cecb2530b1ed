package ai.garvevel.maps.regionaloffline.release_v2.client

import ai.garvevel.maps.regionaloffline.release_v2.internal.DownloadProgress

import kotlinx.coroutines.flow.FlowCollector

    /**
     * Converts every internal progress value to the public model, keeping the region id keys.
     */
    internal class ProgressMappingCollector(private val downstream: FlowCollector<Map<Int, OfflineDownloadProgress>>) : FlowCollector<Map<Int, DownloadProgress>> {
        override suspend fun emit(value: Map<Int, DownloadProgress>) {
                downstream.emit(value.mapValues { OfflineDownloadProgress.from(it.value) })
            }
    }
