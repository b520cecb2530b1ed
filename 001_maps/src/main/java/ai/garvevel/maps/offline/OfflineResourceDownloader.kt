package ai.garvevel.maps.offline

import ai.garvevel.maps.Garvevel
import ai.garvevel.maps.core.MapView
import ai.garvevel.maps.http.PreferIpv4Dns
import ai.garvevel.maps.regionaloffline.RegionalOfflineNetwork
import android.content.Context
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import timber.log.Timber

/**
 * Downloads glyph resources for offline map preview and checks whether preview resources are cached.
 */
object OfflineResourceDownloader {
  private const val TAG = "OfflineMapResources"
  /**
   * Built on first use and shared by downloadGlyph and downloadGlyphBody, so both use the same
   * 20-second connect timeout, 120-second read timeout and PreferIpv4Dns resolver.
   */
  internal val httpClient by lazy {
    OkHttpClient.Builder()
      .dns(PreferIpv4Dns.INSTANCE)
      .connectTimeout(20, TimeUnit.SECONDS)
      .readTimeout(120, TimeUnit.SECONDS)
      .build()
  }

  /**
   * Every cache probe in this object goes through this method, so a change to the lookup affects
   * the checks in areAllResourcesCached and the post-write polling in downloadGlyph.
   */
  fun isResourceCached(context: Context, cacheKey: String): Boolean =
    OfflineAmbientStyleCache.isResourceCached(context, cacheKey)

  /**
   * Checks run cheapest-first and stop at the first miss: the glyph configuration, every preview
   * style, every glyph entry, then sprites. If glyphs are not configured for the data source, the
   * result is false even when everything else is stored.
   */
  fun areAllResourcesCached(context: Context, dataSourceId: Int): Boolean {
    if (!OfflineResourceCatalog.glyphsConfigured(dataSourceId)) return false
    val stylesCached =
      OfflinePreviewStyleCatalog.getStyleNames().all { styleName ->
        OfflineMapStylePrefetcher.isStyleCached(
          context,
          styleName,
          dataSourceId,
        )
      }
    if (!stylesCached) return false
    val glyphEntries = OfflineResourceCatalog.glyphPrefetchEntries(context, dataSourceId)
    val glyphsCached =
      glyphEntries.all { isResourceCached(context, it.cacheKey) }
    if (!glyphsCached) return false
    return areAllSpritesCached(context, dataSourceId)
  }

  /**
   * Moves to the IO dispatcher and passes the application context to OfflineResourcePrewarm. This
   * avoids holding an Activity context, and the map view may be null here.
   */
  suspend fun ensurePreviewResources(
    context: Context,
    dataSourceId: Int,
    mapView: MapView? = null,
  ): Result<Unit> =
    withContext(Dispatchers.IO) {
      OfflineResourcePrewarm.loadPreviewResources(
        context.applicationContext,
        dataSourceId,
        mapView,
      )
    }

  /** Downloads glyph resources missing from the offline cache over HTTP. */
  internal suspend fun ensureGlyphsCached(context: Context, dataSourceId: Int) {
    val entries = OfflineResourceCatalog.glyphPrefetchEntries(context, dataSourceId)
    // Filtered once up front. The download loop checks each entry again, because an entry can
    // become cached while earlier downloads are running.
    val missing = entries.filter { !isResourceCached(context, it.cacheKey) }
    if (missing.isEmpty()) {
      Timber.tag(TAG).d(
        "ensureGlyphs: all cached ds=%d count=%d",
        dataSourceId,
        entries.size,
      )
      return
    }
    Timber.tag(TAG).i(
      "ensureGlyphs HTTP fallback ds=%d missing=%d required=%d",
      dataSourceId,
      missing.size,
      entries.size,
    )
    // Downloads run one at a time. The first exception stops the loop and propagates, and glyphs
    // already written stay in the cache.
    for (entry in missing) {
      downloadGlyph(context, entry)
    }
  }

  private suspend fun downloadGlyph(
    context: Context,
    entry: OfflineResourceCatalog.OfflineResourceEntry,
  ) {
    if (isResourceCached(context, entry.cacheKey)) return
    if (entry.downloadUrl.isBlank()) {
      // A blank URL fails here rather than being sent to OkHttp as a malformed request.
      throw IllegalStateException("resource download URL missing label=${entry.label}")
    }
    Timber.tag(TAG).d(
      "glyph fetch label=%s url=%s cacheKey=%s",
      entry.label,
      entry.downloadUrl,
      entry.cacheKey,
    )
    // A non-2xx status or a null body throws. A zero-length body is not null, so it is accepted
    // and written.
    val body =
      withContext(Dispatchers.IO) {
        val request = Request.Builder().url(entry.downloadUrl).get().build()
        httpClient.newCall(request).execute().use { response ->
          if (!response.isSuccessful) {
            throw IllegalStateException(
              "resource HTTP ${response.code} label=${entry.label}",
            )
          }
          response.body?.bytes()
            ?: throw IllegalStateException("empty resource body label=${entry.label}")
        }
      }
    // Insert into the offline database on the main thread.
    withContext(Dispatchers.Main) {
      // The offline manager is used here, so a Garvevel instance is created first when none
      // exists yet.
      if (!Garvevel.hasInstance()) {
        // OfflineManager is used on the next line, so an instance is created first when none
        // exists yet.
        Garvevel.getInstance(context, null)
      }
      OfflineManager.getInstance(context).putResourceWithUrl(
        entry.cacheKey,
        body,
        0L,
        0L,
        null,
        false,
      )
      // These values are only logged to the audit trail and do not affect whether the download
      // counts as done.
      val probeAfter = isResourceCached(context, entry.cacheKey)
      val dbBytes = OfflineAmbientStyleCache.resourceByteLength(context, entry.cacheKey)
      OfflineAmbientAuditLog.i(
        "write glyphLegacy label=%s cacheKey=%s httpBytes=%d dbBytes=%d probeAfter=%s",
        entry.label,
        entry.cacheKey,
        body.size,
        dbBytes,
        probeAfter,
      )
    }
    // Polls the cache up to five times and returns on the first hit. The waits between checks are
    // 50, 100, 150 and 200 ms, so the worst case is 500 ms. No wait follows the fifth check.
    repeat(5) { attempt ->
      if (isResourceCached(context, entry.cacheKey)) return
      if (attempt < 4) kotlinx.coroutines.delay(50L * (attempt + 1))
    }
    // A miss after polling only logs a warning and does not throw, so ensureGlyphsCached can
    // finish with this glyph still absent. Callers have to probe the cache again to find out.
    if (!isResourceCached(context, entry.cacheKey)) {
      Timber.tag(TAG).w(
        "resource put ok but probe miss label=%s key=%s",
        entry.label,
        entry.cacheKey,
      )
    }
  }

  private fun areAllSpritesCached(context: Context, dataSourceId: Int): Boolean {
    val entries = OfflineResourceCatalog.spritePrefetchEntries(context, dataSourceId)
    // all() on an empty list is already true, so this early return only skips building the lambda.
    // A data source with no sprite entries counts as fully cached.
    if (entries.isEmpty()) return true
    return entries.all { isResourceCached(context, it.cacheKey) }
  }

  internal fun syncMarker(context: Context, dataSourceId: Int) {
    OfflineMapStylePrefetcher.recordAllStylesCached(
      context,
      dataSourceId,
    )
  }
}

/**
 * Performs the same request as downloadGlyph but blocks the calling thread. error() throws
 * IllegalStateException on a non-2xx status or a null body.
 */
private fun downloadGlyphBody(entry: OfflineResourceCatalog.OfflineResourceEntry): ByteArray {
  val req = Request.Builder().url(entry.downloadUrl).get().build()
  OfflineResourceDownloader.httpClient.newCall(req).execute().use { resp ->
    if (!resp.isSuccessful) {
      error("resource download failed label=${entry.label} code=${resp.code}")
    }
    return resp.body?.bytes()
      ?: error("resource download empty body label=${entry.label}")
  }
}

/**
 * Needs a non-null map view, unlike the public overload. Any exception thrown inside becomes a
 * Result failure instead of propagating.
 */
private suspend fun ensurePreviewResources(
  context: Context,
  dataSourceId: Int,
  mapView: MapView,
): Result<Unit> = runCatching {
  // Fast path: when everything is already cached, the marker is refreshed and no network work is
  // done.
  if (OfflineResourceDownloader.areAllResourcesCached(context, dataSourceId)) {
    OfflineResourceDownloader.syncMarker(context, dataSourceId)
    OfflineResourceDiagnostics.logAudit(context, dataSourceId, "ensurePreviewResources already cached")
    Timber.tag("OfflineMapResources").d("ensurePreviewResources: already cached ds=%d", dataSourceId)
    return@runCatching
  }

  // Without a network connection the prefetch fails at once. This check runs before the style
  // catalogue is consulted.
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

  // Styles and sprites are fetched through the engine on the main dispatcher before glyphs. If
  // glyphs turn out to be unconfigured, the styles are still stored and the call then fails.
  withContext(Dispatchers.Main) {
    ensurePreviewStyles(context, mapView, dataSourceId)
  }

  if (!OfflineResourceCatalog.glyphsConfigured(dataSourceId)) {
    throw IllegalStateException("STYLE_NOT_CACHED: MapTiler fontstack download URLs not configured")
  }

  OfflineResourceDownloader.ensureGlyphsCached(context, dataSourceId)

  // This recheck catches glyphs that downloadGlyph wrote but could not confirm, and turns them
  // into a failure.
  if (!OfflineResourceDownloader.areAllResourcesCached(context, dataSourceId)) {
    OfflineResourceDiagnostics.logAudit(context, dataSourceId, "ensurePreviewResources incomplete")
    throw IllegalStateException("STYLE_NOT_CACHED: resource prefetch incomplete ds=$dataSourceId")
  }

  // The marker and status refresh happen only after a full successful pass.
  OfflineResourceDownloader.syncMarker(context, dataSourceId)
  OfflineMapResources.getInstance(context).refreshStatus(dataSourceId)
  OfflineResourceDiagnostics.logAudit(context, dataSourceId, "ensurePreviewResources END ok")
  Timber.tag("OfflineMapResources").i("ensurePreviewResources END ok ds=%d", dataSourceId)
}

/**
 * Prefetches the styles and sprites of [dataSourceId] through the map engine.
 * Runs on the main dispatcher.
 */
internal suspend fun ensurePreviewStyles(context: Context, mapView: MapView, dataSourceId: Int) {
  OfflineMapStylePrefetcher.ensureStylesAndSpritesViaEngine(
    context,
    mapView,
    dataSourceId,
  )
}
