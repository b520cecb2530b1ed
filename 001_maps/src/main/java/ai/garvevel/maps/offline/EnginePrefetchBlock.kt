package ai.garvevel.maps.offline

import ai.garvevel.maps.core.MapView

import android.content.Context

/**
 * Prefetches every catalog style for one data source through the engine, stopping at the first
 * failure.
 */
class EnginePrefetchBlock(
    private val dataSourceId: Int,
    private val context: Context,
) {
    suspend operator fun invoke(view: MapView) {
        // Read once so every style in the loop is fetched and logged at the same pixel ratio.
        val pixelRatio = view.pixelRatio
        for (name in OfflinePreviewStyleCatalog.styleNames) {
            val uri = OfflinePreviewStyleCatalog.uriForName(name)
            OfflineAmbientAuditLog.i(
                "prefetch engine style=%s ds=%d uri=%s pixelRatio=%.2f",
                name, dataSourceId, uri, pixelRatio,
            )
            val ok = OfflineMapStylePrefetcher.prefetchSingleStyleUriForResources(
                context = context,
                view = view,
                styleName = name,
                styleUrl = uri,
                dataSourceId = dataSourceId,
                pixelRatio = pixelRatio,
            )
            // Throws before logging or marking, so a failed style is never recorded as cached and
            // later styles are not attempted.
            if (!ok) {
                error("STYLE_NOT_CACHED: engine prefetch failed name=$name ds=$dataSourceId")
            }
            // Log the style written by the engine, then mark it as cached.
            OfflineMapStylePrefetcher.logEngineStyleWritten(
                context = context,
                dataSourceId = dataSourceId,
                styleName = name,
                styleUrl = uri,
                pixelRatio = pixelRatio,
            )
            // Marked only after the engine reported success and the write was logged.
            OfflineMapStylePrefetcher.markStyleCached(context, dataSourceId, name)
        }
    }
}
