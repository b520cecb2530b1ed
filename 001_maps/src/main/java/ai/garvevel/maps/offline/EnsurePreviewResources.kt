package ai.garvevel.maps.offline

import ai.garvevel.maps.core.MapView
import ai.garvevel.maps.regionaloffline.RegionalOfflineNetwork

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import timber.log.Timber

private suspend fun ensurePreviewResources(
    context: Context,
    dataSourceId: Int,
    mapView: MapView,
): Result<Unit> = runCatching {
    // This cache check comes before the network check, so fully cached data sources succeed while
    // offline.
    if (OfflineResourceDownloader.areAllResourcesCached(context, dataSourceId)) {
        OfflineResourceDownloader.syncMarker(context, dataSourceId)
        OfflineResourceDiagnostics.logAudit(context, dataSourceId, "ensurePreviewResources already cached")
        Timber.tag("OfflineMapResources").d("ensurePreviewResources: already cached ds=%d", dataSourceId)
        return@runCatching
    }

    if (!RegionalOfflineNetwork.hasInternet(context)) {
        throw IllegalStateException("STYLE_NOT_CACHED: no network for resource prefetch")
    }

    val styleEntries = OfflineResourceCatalog.styleEntries(dataSourceId)
    if (styleEntries.isEmpty()) {
        throw IllegalStateException("unsupported dataSourceId=$dataSourceId for resource prefetch")
    }

    OfflineResourceDiagnostics.logAudit(context, dataSourceId, "ensurePreviewResources START")
    Timber.tag("OfflineMapResources").i(
        "ensurePreviewResources START ds=%d styles=%d",
        dataSourceId,
        styleEntries.size,
    )

    // Style prefetch goes through the MapView, so it is switched to the main thread.
    withContext(Dispatchers.Main) {
        ensurePreviewStyles(context, mapView, dataSourceId)
    }

    // This is checked only after the style prefetch, so styles may already be cached when this
    // throws.
    if (!OfflineResourceCatalog.glyphsConfigured(dataSourceId)) {
        throw IllegalStateException("STYLE_NOT_CACHED: MapTiler fontstack download URLs not configured")
    }

    OfflineResourceDownloader.ensureGlyphsCached(context, dataSourceId)

    // Recheck after both downloads; any gap fails here before the marker is synced or the status
    // refreshed.
    if (!OfflineResourceDownloader.areAllResourcesCached(context, dataSourceId)) {
        OfflineResourceDiagnostics.logAudit(context, dataSourceId, "ensurePreviewResources incomplete")
        throw IllegalStateException("STYLE_NOT_CACHED: resource prefetch incomplete ds=$dataSourceId")
    }

    OfflineResourceDownloader.syncMarker(context, dataSourceId)
    OfflineMapResources.getInstance(context).refreshStatus(dataSourceId)
    OfflineResourceDiagnostics.logAudit(context, dataSourceId, "ensurePreviewResources END ok")
    Timber.tag("OfflineMapResources").i("ensurePreviewResources END ok ds=%d", dataSourceId)
}
