package ai.garvevel.maps.regionaloffline.release_v2.internal

import ai.garvevel.maps.regionaloffline.release_v2.client.PreviewBundleImportStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards only meaningful [PreviewBundleImportStatus] states: preview ready, or a
 * non-recoverable error that is no longer ensuring. All other states are dropped.
 */
internal class AmbientBundleStatusFlow(
    private val source: Flow<PreviewBundleImportStatus>,
) : Flow<PreviewBundleImportStatus> {
    /**
     * Cold flow: each collect re-collects the source, and only statuses passing the filter reach
     * the collector, so a collector may see nothing if the import never settles.
     */
    override suspend fun collect(collector: FlowCollector<PreviewBundleImportStatus>) {
        source.collect { status ->
            if (status.previewBundleReady ||
                (status.lastErrorCode != null && !status.recoverable && !status.ensuring)
            ) {
                // An error is forwarded only once retries are exhausted, meaning not recoverable
                // and not ensuring, so transient failures stay silent.
                collector.emit(status)
            }
        }
    }
}
