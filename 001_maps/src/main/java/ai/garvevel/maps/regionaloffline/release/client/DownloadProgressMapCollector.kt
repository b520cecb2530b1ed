package ai.garvevel.maps.regionaloffline.release.client

import ai.garvevel.maps.regionaloffline.release.internal.DownloadProgress
import kotlinx.coroutines.flow.FlowCollector

internal class DownloadProgressMapCollector(
    private val downstream: FlowCollector<Map<Int, OfflineDownloadProgress>>
) : FlowCollector<Map<Int, DownloadProgress>> {
    override suspend fun emit(value: Map<Int, DownloadProgress>) {
        // Converts every entry with OfflineDownloadProgress.from and keeps the region ids as keys;
        // an empty map stays empty.
        downstream.emit(value.mapValues { OfflineDownloadProgress.from(it.value) })
    }
}
