/*
 * Caches the map styles and sprites used for offline previews, and records which styles are cached
 * in a per-data-source JSON marker file. Public entry points run their downloads one at a time
 * under a single mutex and hand off to OfflineResourceDownloader, with either a caller's map view
 * or one lent by a registered host. The engine path loads each preview style into a map view and
 * waits for the map to go idle. It then polls the disk cache until the style's sprites appear,
 * first dropping a cached style JSON whose sprites are missing so the engine parses it again. The
 * marker is read as a set of style names and is rewritten whole, in catalog order, whenever a
 * style is added.
 */
package ai.garvevel.maps.offline

import ai.garvevel.maps.Garvevel
import ai.garvevel.maps.camera.CameraPosition
import ai.garvevel.maps.core.MapView
import ai.garvevel.maps.core.GarvevelMap
import ai.garvevel.maps.core.Style
import ai.garvevel.maps.regionaloffline.RegionalOfflineDataSource
import ai.garvevel.maps.regionaloffline.RegionalOfflineDbCamera
import ai.garvevel.maps.regionaloffline.RegionalOfflinePackageStore
import ai.garvevel.maps.regionaloffline.RegionalOfflinePaths
import ai.garvevel.maps.regionaloffline.RegionalOfflineTileRuntime

import android.content.Context
import android.os.SystemClock

import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

internal object OfflineMapStylePrefetcher {

    private const val TAG = "OfflineMapResources"

    /**
     * This is the default settle time for prefetchSingleStyleUri; the engine resource path passes
     * STYLE_LOAD_SETTLE_MS instead.
     */
    private const val IDLE_SETTLE_MS = 1_500L

    private const val STYLE_LOAD_SETTLE_MS = 500L
    /**
     * Polling every 200 ms for up to 60 000 ms means waitForSpritesCached checks the cache about
     * 300 times before its final check.
     */
    private const val SPRITE_POLL_INTERVAL_MS = 200L
    private const val SPRITE_POLL_TIMEOUT_MS = 60_000L
    /**
     * Bounds the wait for idle plus the settle delay in prefetchSingleStyleUri; a style can
     * therefore take up to 120 s and then 60 s more of sprite polling.
     */
    private const val PREFETCH_TIMEOUT_MS = 120_000L
    /**
     * Covers the style load, the first finished render and the 3 000 ms settle together, so the
     * settle counts toward these 90 s.
     */
    private const val GLYPH_WARM_TIMEOUT_MS = 90_000L
    private const val GLYPH_WARM_SETTLE_MS = 3_000L

    /**
     * readMarkerStyles treats a marker with a lower "version" as absent, so raising this makes
     * older marker files read as if no style were recorded.
     */
    private const val MARKER_VERSION = 2

    /**
     * Volatile so that a host set on one thread is seen by coroutines running on others; while it
     * is null, the prefetch overload without a map view fails at once.
     */
    @Volatile
    private var legacyStylePrefetchHost: OfflineStylePrefetchHost? = null

    /**
     * Shared by both prefetchPreviewStyles overloads and ensureStylesForDownload, so only one
     * preview download runs at a time; Mutex is not reentrant, so work inside the lock must not
     * call back into these.
     */
    private val prefetchMutex = Mutex()

    fun setLegacyStylePrefetchHost(host: OfflineStylePrefetchHost?) {
        legacyStylePrefetchHost = host
    }

    fun hasLegacyStylePrefetchHost(): Boolean = legacyStylePrefetchHost != null

    /**
     * Answers from OfflineResourceDownloader.areAllResourcesCached, not from the marker file used
     * by isStyleCached.
     */
    fun isMarkedCached(
        context: Context,
        dataSourceId: Int = RegionalOfflineDataSource.getDataSourceId(),
    ): Boolean = OfflineResourceDownloader.areAllResourcesCached(context, dataSourceId)

    /** Same as [isStyleCached]. */
    fun isStyleMarkedCached(
        context: Context,
        styleName: String,
        dataSourceId: Int = RegionalOfflineDataSource.getDataSourceId(),
    ): Boolean = isStyleCached(context, styleName, dataSourceId)

    /**
     * True when the style JSON is in the ambient cache (the marker file is then updated if needed)
     * or the marker file already lists this style.
     */
    fun isStyleCached(
        context: Context,
        styleName: String,
        dataSourceId: Int = RegionalOfflineDataSource.getDataSourceId(),
    ): Boolean {
        val styleUri = OfflinePreviewStyleCatalog.uriForName(styleName)
        // A hit in the ambient cache backfills the marker, so later marker-only reads also see
        // this style.
        if (OfflineAmbientStyleCache.isStyleUriCached(context, styleUri)) {
            syncMarkerIfMissing(context, dataSourceId, styleName)
            return true
        }
        // A missing, unreadable or old-version marker yields null, which gives false here.
        return readMarkerStyles(context, dataSourceId)?.contains(styleName) == true
    }

    suspend fun prefetchPreviewStyles(
        context: Context,
        mapView: MapView,
        dataSourceId: Int = RegionalOfflineDataSource.getDataSourceId(),
    ): Result<Unit> =
        runCatching {
            // The downloader's Result is unwrapped inside runCatching, so its failure becomes this
            // call's failure.
            prefetchMutex.withLock {
                OfflineResourceDownloader.ensurePreviewResources(
                    context,
                    dataSourceId,
                    mapView,
                ).getOrThrow()
            }
        }.recoverCatching { e ->
            if (e is TimeoutCancellationException) {
                // A TimeoutCancellationException from a withTimeout in the download gets the
                // STYLE_PREFETCH_TIMEOUT code so callers can tell it apart; every other failure is
                // rethrown unchanged and stays a failure.
                throw IllegalStateException("STYLE_PREFETCH_TIMEOUT: style prefetch timed out", e)
            }
            throw e
        }

    /** Runs prefetch on the registered [legacyStylePrefetchHost]. */
    suspend fun prefetchPreviewStyles(
        context: Context,
        dataSourceId: Int = RegionalOfflineDataSource.getDataSourceId(),
    ): Result<Unit> {
        // With no host registered, returns a failure right away without taking the lock.
        val host =
            legacyStylePrefetchHost
                ?: return Result.failure(
                    IllegalStateException(
                        "STYLE_PREFETCH_HOST_REQUIRED: register Legacy style host or call prefetchPreviewStyles(mapView)",
                    ),
                )
        return runCatching {
            // The lock is taken before the host lends its map view, so two prefetches never work
            // inside a borrowed view at once.
            prefetchMutex.withLock {
                host.withPrefetchMapView(context) { prefetchMapView ->
                    OfflineResourceDownloader.ensurePreviewResources(
                        context,
                        dataSourceId,
                        prefetchMapView,
                    ).getOrThrow()
                }
            }
        }.recoverCatching { e ->
            if (e is TimeoutCancellationException) {
                throw IllegalStateException("STYLE_PREFETCH_TIMEOUT: style prefetch timed out", e)
            }
            throw e
        }
    }

    /**
     * Downloads styles and sprites through the map engine, using the given map view,
     * the resumed host map view, or a headless session.
     */
    internal suspend fun ensureStylesAndSpritesViaEngine(
        context: Context,
        mapView: MapView?,
        dataSourceId: Int,
    ) {
        // Creates the Garvevel instance first if none exists, so the map view steps below have
        // an instance to work with.
        if (!Garvevel.hasInstance()) {
            Garvevel.getInstance(context, null)
        }
        // The pixel ratio is computed once from the display. A style is skipped only when both its
        // JSON and all of its sprites are already cached; otherwise it is loaded through the
        // engine.
        val prefetch: suspend (MapView) -> Unit = { prefetchMapView ->
            val pixelRatio = OfflineResourceCatalog.displayPixelRatio(context)
            for (name in OfflinePreviewStyleCatalog.styleNames) {
                val uri = OfflinePreviewStyleCatalog.uriForName(name)
                if (OfflineAmbientStyleCache.isStyleUriCached(context, uri) &&
                    areSpritesCachedForStyleName(context, name, dataSourceId, pixelRatio)
                ) {
                    Timber.tag(TAG)
                        .d("engine prefetch style already cached name=%s uri=%s", name, uri)
                    continue
                }
                prefetchSingleStyleUriForResources(
                    context,
                    prefetchMapView,
                    name,
                    uri,
                    dataSourceId,
                    pixelRatio,
                )
            }
        }
        // The map view is chosen in a fixed order: the caller's view, then the currently resumed
        // host view, then a headless GL session created just for this prefetch.
        if (mapView != null) {
            prefetch(mapView)
            return
        }
        val resumed = HostMapViewRegistry.currentResumedHost()
        if (resumed != null) {
            prefetch(resumed)
            return
        }
        EngineHeadlessGlSession.withMapView(context) { headless -> prefetch(headless) }
    }

    /**
     * True when every sprite entry of this style is cached.
     * Unknown styles and styles without sprite resources return true.
     */
    internal fun areSpritesCachedForStyleName(
        context: Context,
        styleName: String,
        dataSourceId: Int,
        pixelRatio: Float = OfflineResourceCatalog.displayPixelRatio(context),
    ): Boolean {
        // The style is looked up by a label such as "style:Bright"; a style with no catalog entry
        // counts as cached.
        val styleEntry = OfflineResourceCatalog.styleEntries(dataSourceId)
            .firstOrNull { it.label == "style:$styleName" } ?: return true
        val styleBytes = OfflineAmbientStyleCache.readCachedResourceData(context, styleEntry.cacheKey)
        // Sprite entries come from the cached style JSON when it exists and parses. Otherwise they
        // fall back to catalog entries whose label starts with "sprite:<name>".
        val styleJson = styleBytes?.let { OfflineStyleJsonBytes.parseJSONObject(it) }
        val spriteEntries =
            if (styleJson != null) {
                OfflineResourceCatalog.spriteEntriesFromStyleJson(
                    styleJson,
                    styleName,
                    dataSourceId,
                    pixelRatio,
                )
            } else {
                OfflineResourceCatalog.spritePrefetchEntries(context, dataSourceId, pixelRatio)
                    .filter { it.label.startsWith("sprite:$styleName") }
            }
        // An empty sprite list counts as cached, so a style without sprites never holds up
        // waitForSpritesCached.
        if (spriteEntries.isEmpty()) return true
        return spriteEntries.all { entry ->
            OfflineResourceDownloader.isResourceCached(context, entry.cacheKey)
        }
    }

    /**
     * Both overloads return success immediately without reading their arguments.
     */
    suspend fun warmGlyphsForDownloadedRegion(
        context: Context,
        regionId: Int,
        dataSourceId: Int = RegionalOfflineDataSource.getDataSourceId(),
    ): Result<Unit> = Result.success(Unit)

    suspend fun warmGlyphsForDownloadedRegion(
        context: Context,
        mapView: MapView,
        regionId: Int,
        dataSourceId: Int = RegionalOfflineDataSource.getDataSourceId(),
    ): Result<Unit> = Result.success(Unit)

    fun recordStyleCachedFromHost(
        context: Context,
        styleName: String,
        dataSourceId: Int = RegionalOfflineDataSource.getDataSourceId(),
    ) {
        // Adds one name through markStyleCached, which does nothing when the name is already
        // listed.
        markStyleCached(context, dataSourceId, styleName)
    }

    /** Marks every preview style as cached. */
    internal fun recordAllStylesCached(
        context: Context,
        dataSourceId: Int = RegionalOfflineDataSource.getDataSourceId(),
    ) {
        // Rewrites the marker with exactly the catalog list, so any non-catalog names it held
        // before are dropped.
        markCached(context, dataSourceId, OfflinePreviewStyleCatalog.styleNames)
    }

    internal suspend fun ensureStylesForDownload(
        context: Context,
        dataSourceId: Int,
        hasPartialOk: Boolean,
    ): Result<Unit> {
        // The check is made before locking, so no lock is taken when everything is already cached.
        if (isMarkedCached(context, dataSourceId)) return Result.success(Unit)
        return prefetchMutex.withLock {
            OfflineResourceDownloader.ensurePreviewResources(context, dataSourceId)
        }
    }

    private fun syncMarkerIfMissing(context: Context, dataSourceId: Int, styleName: String) {
        // Re-reads the marker; an old-version or unreadable marker reads as missing and gets
        // rewritten.
        val styles = readMarkerStyles(context, dataSourceId)
        if (styles?.contains(styleName) == true) return
        markStyleCached(context, dataSourceId, styleName)
    }

    private fun readMarkerStyles(context: Context, dataSourceId: Int): Set<String>? {
        // Returns null when there is no file, the JSON fails to parse (through getOrNull), the
        // version is old or there is no "styles" array.
        val f = RegionalOfflinePaths.stylePrefetchMarkerFile(context, dataSourceId)
        if (!f.isFile) return null
        return runCatching {
            val text = f.readText().trim()
            // A marker that isn't JSON only covers the default style.
            if (!text.startsWith("{")) {
                // runCatching is inline, so this return and those below leave readMarkerStyles
                // directly instead of only the lambda.
                return setOf("Bright")
            }
            val json = JSONObject(text)
            val version = json.optInt("version", 0)
            if (version < MARKER_VERSION) return null
            val arr = json.optJSONArray("styles") ?: return null
            // Blank and empty entries are skipped; for example, {"version":2,"styles":["Bright","
            // ",""]} gives {"Bright"}, and version 1 gives null.
            buildSet {
                for (i in 0 until arr.length()) {
                    arr.optString(i).trim().takeIf { it.isNotEmpty() }?.let { add(it) }
                }
            }
        }.getOrNull()
    }

    private fun markCached(context: Context, dataSourceId: Int, styleNames: Collection<String>) {
        val known = OfflinePreviewStyleCatalog.styleNames
        // Catalog names come first in catalog order, then unknown names in the given order; with a
        // catalog [A,B,C] and input {C,X,A}, the marker lists [A,C,X].
        val ordered =
            known.filter { it in styleNames } + styleNames.filter { it !in known }
        val f = RegionalOfflinePaths.stylePrefetchMarkerFile(context, dataSourceId)
        // mkdirs lets the first write succeed on a fresh install; an IOException from writeText is
        // not caught here and reaches the caller.
        f.parentFile?.mkdirs()
        val json =
            JSONObject()
                .put("version", MARKER_VERSION)
                .put("styles", JSONArray(ordered))
                .put("updated_at", System.currentTimeMillis())
        f.writeText(json.toString())
    }

    internal fun markStyleCached(context: Context, dataSourceId: Int, styleName: String) {
        // An old-version or unreadable marker gives an empty set, so the rewritten marker holds
        // only this style, at MARKER_VERSION.
        val current = readMarkerStyles(context, dataSourceId).orEmpty()
        if (styleName in current) return
        markCached(context, dataSourceId, current + styleName)
    }

    /** Renders the region's tiles with cache-only tile fetching to warm glyphs. */
    private suspend fun warmGlyphsForDownloadedRegionOnMain(
        context: Context,
        mapView: MapView,
        regionId: Int,
        dataSourceId: Int,
    ) {
        // Starts from the regional tile DB paths in the manifest and keeps only those for this
        // region.
        val paths =
            RegionalOfflinePackageStore.filterManifestPathsForRegion(
                regionId,
                RegionalOfflinePackageStore.readManifestRegionalTileDbPaths(
                    context,
                    dataSourceId,
                ),
                dataSourceId,
            )
        if (paths.isEmpty()) {
            Timber.tag(TAG).w("glyph warm skipped: no db paths region=%d ds=%d", regionId, dataSourceId)
            return
        }
        val hints = RegionalOfflineDbCamera.cameraHintsFromRegionalDbPaths(paths)
        // Only the first catalog style is warmed, and first() throws NoSuchElementException when
        // the catalog has no styles.
        val styleUri = OfflinePreviewStyleCatalog.uriForName(OfflinePreviewStyleCatalog.styleNames.first())
        val t0 = SystemClock.elapsedRealtime()
        Timber.tag(TAG).i(
            "glyph warm START region=%d ds=%d pathCount=%d style=%s",
            regionId,
            dataSourceId,
            paths.size,
            styleUri,
        )
        // Captured so that finally can turn cache-only fetching back off even after a timeout; it
        // stays null if getMapAsync never delivers.
        var warmedMap: GarvevelMap? = null
        try {
            withTimeout(GLYPH_WARM_TIMEOUT_MS) {
                suspendCancellableCoroutine<Unit> { cont ->
                    mapView.getMapAsync { mapInstance ->
                        warmedMap = mapInstance
                        // Cache-only fetching makes this render use only tiles already on disk.
                        mapInstance.setRegionalOfflineTileFetchCacheOnly(true)
                        mapInstance.setStyle(styleUri) {
                            // Zoom-level warming starts only after the style has loaded, because
                            // it runs inside the setStyle callback.
                            OfflineMapPrewarm.warmZoomLevels(context, mapView, mapInstance, hints, paths)
                            val renderListener = object : MapView.OnDidFinishRenderingMapListener {
                                // The continuation resumes on the first finished render, whether
                                // fully is true or false, and the listener removes itself.
                                override fun onDidFinishRenderingMap(fully: Boolean) {
                                    mapView.removeOnDidFinishRenderingMapListener(this)
                                    if (cont.isActive) cont.resume(Unit)
                                }
                            }
                            mapView.addOnDidFinishRenderingMapListener(renderListener)
                            // A timeout with no render callback detaches the listener too.
                            cont.invokeOnCancellation { mapView.removeOnDidFinishRenderingMapListener(renderListener) }
                        }
                    }
                }
                // The settle delay runs inside withTimeout, so it uses part of the 90 s budget.
                delay(GLYPH_WARM_SETTLE_MS)
            }
            Timber.tag(TAG).i(
                "glyph warm END ok region=%d elapsedMs=%d",
                regionId,
                SystemClock.elapsedRealtime() - t0,
            )
        } catch (e: TimeoutCancellationException) {
            // A timeout is logged and swallowed; other exceptions propagate once the finally block
            // has run.
            Timber.tag(TAG).w(e, "glyph warm END timeout region=%d elapsedMs=%d", regionId, SystemClock.elapsedRealtime() - t0)
        } finally {
            // Runs on every outcome, so the map does not stay cache-only and the tile runtime is
            // cleared.
            warmedMap?.setRegionalOfflineTileFetchCacheOnly(false)
            RegionalOfflineTileRuntime.clear(context)
        }
    }

    internal suspend fun prefetchSingleStyleUriForResources(
        context: Context,
        mapView: MapView,
        styleName: String,
        styleUri: String,
        dataSourceId: Int,
        pixelRatio: Float,
    ): Boolean {
        // Clearing a style JSON whose sprites are missing makes the setStyle below fetch and parse
        // it again, which in turn requests the sprites.
        invalidateStyleCacheIfSpritesMissing(
            context,
            styleName,
            styleUri,
            dataSourceId,
            pixelRatio,
        )
        val styleResolved = prefetchSingleStyleUri(mapView, styleUri, settleMs = STYLE_LOAD_SETTLE_MS)
        // Returns false when the style never reached idle within the timeout; otherwise the result
        // depends on the sprite poll.
        if (!styleResolved) return false
        return waitForSpritesCached(context, styleName, dataSourceId, pixelRatio)
    }

    /**
     * When style JSON is cached but its sprites are missing, drop the style from
     * [OfflineAmbientStyleCache] so the engine loads and parses it again.
     */
    private fun invalidateStyleCacheIfSpritesMissing(
        context: Context,
        styleName: String,
        styleUri: String,
        dataSourceId: Int,
        pixelRatio: Float,
    ) {
        // The cache entry is cleared only when sprites are missing and the style JSON is cached;
        // if the JSON is not cached, the engine fetches it anyway.
        if (areSpritesCachedForStyleName(context, styleName, dataSourceId, pixelRatio)) return
        if (!OfflineAmbientStyleCache.isStyleUriCached(context, styleUri)) return
        Timber.tag(TAG).i(
            "engine prefetch clearing cached style to re-parse sprites name=%s uri=%s",
            styleName,
            styleUri,
        )
        OfflineAmbientStyleCache.removeCachedResource(context, styleUri)
    }

    /** Polls the disk cache until every sprite for this style is present or the timeout passes. */
    private suspend fun waitForSpritesCached(
        context: Context,
        styleName: String,
        dataSourceId: Int,
        pixelRatio: Float,
    ): Boolean {
        val t0 = SystemClock.elapsedRealtime()
        val deadline = t0 + SPRITE_POLL_TIMEOUT_MS
        // For example, sprites that land after 1.3 s are found on the seventh or eighth poll, and
        // true is returned early.
        while (SystemClock.elapsedRealtime() < deadline) {
            if (areSpritesCachedForStyleName(context, styleName, dataSourceId, pixelRatio)) {
                Timber.tag(TAG).d(
                    "engine prefetch sprites ready name=%s elapsedMs=%d",
                    styleName,
                    SystemClock.elapsedRealtime() - t0,
                )
                return true
            }
            delay(SPRITE_POLL_INTERVAL_MS)
        }
        // One last check after the deadline catches sprites written during the final delay.
        val ok = areSpritesCachedForStyleName(context, styleName, dataSourceId, pixelRatio)
        if (!ok) {
            Timber.tag(TAG).w(
                "engine prefetch sprites timeout name=%s elapsedMs=%d",
                styleName,
                SystemClock.elapsedRealtime() - t0,
            )
        }
        return ok
    }

    internal fun logEngineStyleWritten(
        context: Context,
        dataSourceId: Int,
        styleName: String,
        styleUri: String,
        pixelRatio: Float,
    ) {
        // Compares the stored byte length with the length actually read back, which shows entries
        // that are present but unreadable; a failed read counts as 0.
        val styleBytes = OfflineAmbientStyleCache.resourceByteLength(context, styleUri)
        val styleReadBytes = OfflineAmbientStyleCache.readCachedResourceData(context, styleUri)?.size ?: 0
        val sprites =
            OfflineResourceCatalog.spritePrefetchEntries(context, dataSourceId, pixelRatio)
                .filter { it.label.startsWith("sprite:$styleName") }
        // Each sprite appears as "label(cached=...,bytes=...)", joined with commas, and the list
        // is "none" when the style has no catalog sprites.
        val spriteSummary =
            sprites.joinToString(",") { entry ->
                val bytes = OfflineAmbientStyleCache.resourceByteLength(context, entry.cacheKey)
                val ok = OfflineResourceDownloader.isResourceCached(context, entry.cacheKey)
                "${entry.label}(cached=$ok,bytes=$bytes)"
            }.ifEmpty { "none" }
        OfflineAmbientAuditLog.i(
            "write engine style=%s styleDbBytes=%d styleReadBytes=%d sprites=%d [%s]",
            styleName,
            styleBytes,
            styleReadBytes,
            sprites.size,
            spriteSummary,
        )
    }

    /** Loads the style, waits until the map becomes idle and then lets it settle for [settleMs]. */
    private suspend fun prefetchSingleStyleUri(
        mapView: MapView,
        styleUri: String,
        settleMs: Long = IDLE_SETTLE_MS,
    ): Boolean {
        val t0 = SystemClock.elapsedRealtime()
        return try {
            withTimeout(PREFETCH_TIMEOUT_MS) {
                // The cancellation handler and the idle listener are both registered before
                // setStyle, so the idle that follows the style load cannot be missed.
                suspendCancellableCoroutine<Unit> { cont ->
                    val idleListener = object : MapView.OnDidBecomeIdleListener {
                        override fun onDidBecomeIdle() {
                            mapView.removeOnDidBecomeIdleListener(this)
                            // Resumes only once; cont is no longer active after timeout or
                            // cancellation.
                            if (cont.isActive) cont.resume(Unit)
                        }
                    }
                    // Timeout or cancellation detaches the listener, so it does not outlive the
                    // coroutine.
                    cont.invokeOnCancellation { mapView.removeOnDidBecomeIdleListener(idleListener) }
                    mapView.addOnDidBecomeIdleListener(idleListener)
                    mapView.getMapAsync { map ->
                        map.setStyle(styleUri)
                    }
                }
                // Returns true only after idle plus settleMs; the settle delay gives the engine
                // time to write what it loaded to disk.
                delay(settleMs)
                true
            }
        } catch (e: TimeoutCancellationException) {
            Timber.tag(TAG).w(
                e,
                "prefetch timeout uri=%s elapsedMs=%d",
                styleUri,
                SystemClock.elapsedRealtime() - t0,
            )
            false
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "prefetch error uri=%s", styleUri)
            false
        }
    }

}

/**
 * Ensures the preview style / sprite / glyph resources for [dataSourceId]; throws if that fails.
 */
class PreviewResourcesBlock(
    private val context: Context,
    private val dataSourceId: Int,
) {
    suspend operator fun invoke(mapView: MapView) {
        // getOrThrow rethrows the downloader's failure as this call's exception.
        OfflineResourceDownloader.ensurePreviewResources(context, dataSourceId, mapView).getOrThrow()
    }
}

/**
 * Runs the engine style/sprite prefetch on the given [MapView].
 */
class EnsureStylesAndSpritesViaEngineBlock(
    private val prefetch: suspend (MapView) -> Unit,
) {
    suspend operator fun invoke(view: MapView) {
        prefetch(view)
    }
}

/**
 * Loads every catalog style through the engine at the view's own pixel ratio, stopping at the
 * first failure. Each style is logged and recorded in the marker as soon as it succeeds, so styles
 * done before a failure stay recorded.
 */
class EnginePrefetchBlock(
    private val dataSourceId: Int,
    private val context: Context,
) {
    suspend operator fun invoke(view: MapView) {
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
            if (!ok) {
                // error throws IllegalStateException, so the styles after this one are not
                // attempted.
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
            OfflineMapStylePrefetcher.markStyleCached(context, dataSourceId, name)
        }
    }
}

/**
 * Registers the tile runtime for these paths before taking the map. It then switches tile fetching
 * to cache-only with a prefetch zoom delta of 0, loads the style and moves the camera to the
 * hinted center and zoom. It waits without a timeout of its own.
 */
internal suspend fun warmGlyphsForDownloadedRegionOnMain(
    warmedMap: Ref.ObjectRef<GarvevelMap?>,
    hints: RegionalOfflineDbCamera.Hints?,
    context: Context,
    paths: List<String>,
    mapView: MapView,
    styleUri: String,
) {
    // The continuation resumes only once the callback passed to register calls getMapAsync and the
    // map is delivered.
    val map = suspendCancellableCoroutine<GarvevelMap> { cont ->
        RegionalOfflineTileRuntime.register(context, paths) {
            mapView.getMapAsync { m -> cont.resume(m) }
        }
    }
    // Set before any later step, so the caller holding the ref can reset cache-only fetching even
    // if a later step throws.
    warmedMap.element = map
    map.setRegionalOfflineTileFetchCacheOnly(true)
    map.setPrefetchZoomDelta(0)
    suspendCancellableCoroutine<Unit> { cont ->
        map.setStyle(
            Style.Builder().fromUri(styleUri),
        ) { cont.resume(Unit) }
    }
    // With null hints, the camera stays where it is.
    hints?.let { h ->
        map.setCameraPosition(
            CameraPosition.Builder().target(h.center).zoom(h.zoom).build(),
        )
    }
    // This literal has the same value as GLYPH_WARM_SETTLE_MS but is separate from it, so changing
    // that constant does not change this wait.
    delay(3000)
}

/**
 * Adapts the style-loaded callback into resuming a waiting continuation with Unit.
 */
private class WarmGlyphsStyleLoaded(
    private val cont: CancellableContinuation<Unit>,
) : Style.OnStyleLoaded {
    override fun onStyleLoaded(style: Style) {
        cont.resume(Unit)
    }
}
