/*
 * A deprecated singleton that keeps the older regional-offline entry points working by forwarding
 * every call to OfflineMapStylePrefetcher. It holds no state of its own. Except for
 * ensureStylesForDownload, each method that takes a data source id defaults it to
 * RegionalOfflineDataSource.dataSourceId, so callers that omit it target the regional source. The
 * prefetch host set here goes into the newer prefetcher's legacy host slot.
 */
package ai.garvevel.maps.regionaloffline

import ai.garvevel.maps.core.MapView
import ai.garvevel.maps.offline.OfflineMapStylePrefetcher
import ai.garvevel.maps.offline.OfflineStylePrefetchHost

import android.content.Context

@Deprecated(
    message = "Use OfflineMapStylePrefetcher in offline package.",
    replaceWith = ReplaceWith(
        "OfflineMapStylePrefetcher",
        imports = ["ai.garvevel.maps.offline.OfflineMapStylePrefetcher"],
    ),
)
object RegionalOfflineStylePrefetcher {

    /**
     * A null host is passed on as null rather than wrapped, so the legacy slot receives exactly
     * what the caller gave.
     */
    fun setStylePrefetchHost(host: OfflineStylePrefetchHost?) {
        // The legacy host is wrapped in a delegating host rather than registered directly.
        OfflineMapStylePrefetcher.setLegacyStylePrefetchHost(
            host?.let { legacy ->
                object : OfflineStylePrefetchHost {
                    // Forwards the same context and block to the legacy host, so block runs with
                    // whatever MapView that host provides.
                    override suspend fun withPrefetchMapView(
                        context: Context,
                        block: suspend (MapView) -> Unit,
                    ) {
                        legacy.withPrefetchMapView(context, block)
                    }
                }
            },
        )
    }

    /**
     * Queries the same legacy slot that setStylePrefetchHost writes.
     */
    fun hasStylePrefetchHost(): Boolean =
        OfflineMapStylePrefetcher.hasLegacyStylePrefetchHost()

    fun isMarkedCached(context: Context, dataSourceId: Int = RegionalOfflineDataSource.dataSourceId): Boolean =
        OfflineMapStylePrefetcher.isMarkedCached(context, dataSourceId)

    fun isStyleMarkedCached(
        context: Context,
        styleName: String,
        dataSourceId: Int = RegionalOfflineDataSource.dataSourceId,
    ): Boolean = OfflineMapStylePrefetcher.isStyleMarkedCached(context, styleName, dataSourceId)

    fun isStyleCached(
        context: Context,
        styleName: String,
        dataSourceId: Int = RegionalOfflineDataSource.dataSourceId,
    ): Boolean = OfflineMapStylePrefetcher.isStyleCached(context, styleName, dataSourceId)

    /**
     * Overload for a caller that already has a MapView; the next overload takes none and leaves
     * that to OfflineMapStylePrefetcher.
     */
    suspend fun prefetchPreviewStyles(
        context: Context,
        mapView: MapView,
        dataSourceId: Int = RegionalOfflineDataSource.dataSourceId,
    ): Result<Unit> = OfflineMapStylePrefetcher.prefetchPreviewStyles(context, mapView, dataSourceId)

    suspend fun prefetchPreviewStyles(
        context: Context,
        dataSourceId: Int = RegionalOfflineDataSource.dataSourceId,
    ): Result<Unit> = OfflineMapStylePrefetcher.prefetchPreviewStyles(context, dataSourceId)

    /**
     * Like the prefetch overloads, this pair differs only in whether the caller supplies the
     * MapView.
     */
    suspend fun warmGlyphsForDownloadedRegion(
        context: Context,
        regionId: Int,
        dataSourceId: Int = RegionalOfflineDataSource.dataSourceId,
    ): Result<Unit> =
        OfflineMapStylePrefetcher.warmGlyphsForDownloadedRegion(context, regionId, dataSourceId)

    suspend fun warmGlyphsForDownloadedRegion(
        context: Context,
        mapView: MapView,
        regionId: Int,
        dataSourceId: Int = RegionalOfflineDataSource.dataSourceId,
    ): Result<Unit> =
        OfflineMapStylePrefetcher.warmGlyphsForDownloadedRegion(context, mapView, regionId, dataSourceId)

    fun recordStyleCachedFromHost(
        context: Context,
        styleName: String,
        dataSourceId: Int = RegionalOfflineDataSource.dataSourceId,
    ) = OfflineMapStylePrefetcher.recordStyleCachedFromHost(context, styleName, dataSourceId)

    /**
     * Internal and without a default, so callers in this module must choose the data source
     * explicitly; hasPartialOk is passed through unchanged.
     */
    internal suspend fun ensureStylesForDownload(
        context: Context,
        dataSourceId: Int,
        hasPartialOk: Boolean,
    ): Result<Unit> = OfflineMapStylePrefetcher.ensureStylesForDownload(context, dataSourceId, hasPartialOk)
}
