/*
 * Drives the map engine to fetch and cache every preview style, its sprites and, for one data
 * source, its TileJSON, then polls the cache to confirm the result. ensureStylesAndSprites walks
 * the catalog's style names. For each one it may first drop a cached style whose sprites are
 * missing, then loads the style URI into the MapView, waits a settle period and polls the ambient
 * cache until the sprite entries appear or time runs out. One failed style aborts the whole run
 * with an IllegalStateException, and each success is recorded in PreviewResourceReadiness. The
 * object holds only constants, and its waits are suspend calls that need a coroutine.
 */
package ai.garvevel.maps.regionaloffline.release.resources

import ai.garvevel.maps.Garvevel
import ai.garvevel.maps.core.MapView
import ai.garvevel.maps.core.Style
import ai.garvevel.maps.regionaloffline.release.internal.TileServerDataSource
import android.content.Context
import android.os.SystemClock
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import timber.log.Timber
import kotlin.coroutines.resume

internal object PreviewEnginePrefetcher {
    private const val TAG = "RegionalOfflineRelease"
    private const val STYLE_LOAD_SETTLE_MS = 500L
    private const val SPRITE_POLL_INTERVAL_MS = 200L
    /**
     * Polling every 200 ms for up to 60,000 ms gives about 300 checks, plus one final check after
     * the deadline.
     */
    private const val SPRITE_POLL_TIMEOUT_MS = 60_000L
    private const val TILEJSON_POLL_INTERVAL_MS = 200L
    private const val TILEJSON_POLL_TIMEOUT_MS = 30_000L
    private const val PREFETCH_TIMEOUT_MS = 120_000L

    suspend fun ensureStylesAndSprites(context: Context, mapView: MapView, dataSourceId: Int) {
        // Creates the engine instance only when none exists, so a repeated run reuses the current
        // one.
        if (!Garvevel.hasInstance()) {
            Garvevel.getInstance(context, null)
        }
        // Read once, so every style's sprite entries are derived and checked at the same density.
        val pixelRatio = mapView.pixelRatio
        for (styleName in PreviewStyleCatalog.styleNames) {
            val styleUri = PreviewStyleCatalog.uriForName(styleName)
            Timber.tag(TAG).i(
                "engine prefetch style+sprites name=%s ds=%d uri=%s pixelRatio=%.2f",
                styleName, dataSourceId, styleUri, pixelRatio
            )
            // A failure stops the loop, while styles already recorded as loaded stay recorded.
            if (!prefetchSingleStyleUriForResources(context, mapView, styleName, styleUri, dataSourceId, pixelRatio)) {
                throw IllegalStateException(
                    "STYLE_NOT_CACHED: engine prefetch failed name=$styleName ds=$dataSourceId"
                )
            }
            // Recorded only after both the style load and the sprite wait have succeeded.
            PreviewResourceReadiness.recordPreviewStyleLoaded(context, styleName, dataSourceId)
        }
        // Only data source 2 additionally needs its TileJSON cached.
        if (dataSourceId == TileServerDataSource.NB_MAP_TILE &&
            !waitForTileJsonCached(context, dataSourceId)
        ) {
            throw IllegalStateException(
                "STYLE_NOT_CACHED: TileJSON not cached after engine prefetch ds=$dataSourceId"
            )
        }
    }

    /**
     * Derives the expected sprite entries from the cached style JSON when it can be read and
     * parsed. Otherwise it falls back to the catalog's entries whose label starts with
     * "sprite:<name>". An empty entry list counts as cached, so a style without sprites always
     * passes.
     */
    fun areSpritesCachedForStyleName(
        context: Context,
        styleName: String,
        dataSourceId: Int,
        pixelRatio: Float
    ): Boolean {
        val styleUri = PreviewStyleCatalog.uriForName(styleName)
        val styleBytes = AmbientStyleCache.readCachedResourceData(context, styleUri)
        val styleJson = styleBytes?.let(StyleJsonBytes::parseJSONObject)
        val spriteEntries = if (styleJson != null) {
            PreviewResourceCatalog.spriteEntriesFromStyleJson(
                styleJson = styleJson,
                styleName = styleName,
                dataSourceId = dataSourceId,
                screenPixelRatio = pixelRatio
            )
        } else {
            PreviewResourceCatalog.spritePrefetchEntries(context, dataSourceId, pixelRatio)
                .filter { it.label.startsWith("sprite:$styleName") }
        }
        if (spriteEntries.isEmpty()) {
            return true
        }
        return spriteEntries.all { AmbientStyleCache.isResourceCached(context, it.cacheKey) }
    }

    private suspend fun prefetchSingleStyleUriForResources(
        context: Context,
        mapView: MapView,
        styleName: String,
        styleUri: String,
        dataSourceId: Int,
        pixelRatio: Float
    ): Boolean {
        // Runs before the load, so a cached style that lacks its sprites is removed before the
        // engine is asked for it again.
        invalidateStyleCacheIfSpritesMissing(context, styleName, styleUri, dataSourceId, pixelRatio)
        if (!prefetchSingleStyleUri(
                mapView = mapView,
                styleUri = styleUri,
                settleMs = STYLE_LOAD_SETTLE_MS
            )
        ) {
            return false
        }
        return waitForSpritesCached(context, styleName, dataSourceId, pixelRatio)
    }

    private fun invalidateStyleCacheIfSpritesMissing(
        context: Context,
        styleName: String,
        styleUri: String,
        dataSourceId: Int,
        pixelRatio: Float
    ) {
        // Nothing is removed when the sprites are present, or when the style itself is not cached;
        // only a cached style with missing sprites is cleared.
        if (areSpritesCachedForStyleName(context, styleName, dataSourceId, pixelRatio)) {
            return
        }
        if (!AmbientStyleCache.isStyleUriCached(context, styleUri)) {
            return
        }
        Timber.tag(TAG).i(
            "engine prefetch clearing cached style to re-parse sprites name=%s uri=%s",
            styleName,
            styleUri
        )
        AmbientStyleCache.removeCachedResource(context, styleUri)
    }

    private suspend fun waitForSpritesCached(
        context: Context,
        styleName: String,
        dataSourceId: Int,
        pixelRatio: Float
    ): Boolean {
        val startedAt = SystemClock.elapsedRealtime()
        val deadline = startedAt + SPRITE_POLL_TIMEOUT_MS
        // The deadline is measured on elapsedRealtime, so changes to the wall clock do not stretch
        // or shorten the wait.
        while (SystemClock.elapsedRealtime() < deadline) {
            if (areSpritesCachedForStyleName(context, styleName, dataSourceId, pixelRatio)) {
                Timber.tag(TAG).d(
                    "engine prefetch sprites ready name=%s elapsedMs=%d",
                    styleName,
                    SystemClock.elapsedRealtime() - startedAt
                )
                return true
            }
            delay(SPRITE_POLL_INTERVAL_MS)
        }
        // A last check after the loop catches sprites that were written during the final 200 ms
        // delay.
        val ready = areSpritesCachedForStyleName(context, styleName, dataSourceId, pixelRatio)
        if (!ready) {
            Timber.tag(TAG).w(
                "engine prefetch sprites timeout name=%s elapsedMs=%d",
                styleName,
                SystemClock.elapsedRealtime() - startedAt
            )
        }
        return ready
    }

    /**
     * Follows the same pattern as the sprite wait, with a 30,000 ms limit, so up to about 150
     * checks of tileJsonReady.
     */
    private suspend fun waitForTileJsonCached(context: Context, dataSourceId: Int): Boolean {
        val startedAt = SystemClock.elapsedRealtime()
        val deadline = startedAt + TILEJSON_POLL_TIMEOUT_MS
        while (SystemClock.elapsedRealtime() < deadline) {
            if (PreviewResourceReadiness.tileJsonReady(context, dataSourceId)) {
                Timber.tag(TAG).d(
                    "engine prefetch tileJson ready ds=%d elapsedMs=%d",
                    dataSourceId,
                    SystemClock.elapsedRealtime() - startedAt
                )
                return true
            }
            delay(TILEJSON_POLL_INTERVAL_MS)
        }
        val ready = PreviewResourceReadiness.tileJsonReady(context, dataSourceId)
        if (!ready) {
            Timber.tag(TAG).w(
                "engine prefetch tileJson timeout ds=%d elapsedMs=%d",
                dataSourceId,
                SystemClock.elapsedRealtime() - startedAt
            )
        }
        return ready
    }

    /** Loads [styleUri] into the map engine so it fetches and caches the style's resources. */
    private suspend fun prefetchSingleStyleUri(
        mapView: MapView,
        styleUri: String,
        settleMs: Long
    ): Boolean {
        val startedAt = SystemClock.elapsedRealtime()
        return try {
            // Caps the load plus the settle delay at 120,000 ms. On expiry it throws, and the
            // catch turns that into false.
            withTimeout(PREFETCH_TIMEOUT_MS) {
                // The continuation is resumed only from setStyle's completion callback and only
                // with true. A load that never completes therefore ends through the timeout.
                val loaded = suspendCancellableCoroutine<Boolean> { cont ->
                    mapView.getMapAsync { map ->
                        map.setStyle(Style.Builder().fromUri(styleUri)) {
                            // The isActive guard stops a resume after the timeout has already
                            // cancelled the continuation.
                            if (cont.isActive) cont.resume(true)
                        }
                    }
                }
                if (loaded) {
                    // Waits 500 ms after the load callback before returning, giving the engine
                    // time to start fetching the style's resources.
                    delay(settleMs)
                }
                loaded
            }
        } catch (e: Exception) {
            // Cancellation of the calling coroutine is rethrown; the timeout and other errors give
            // false.
            currentCoroutineContext().ensureActive()
            Timber.tag(TAG).e(
                e,
                "prefetch error uri=%s elapsedMs=%d",
                styleUri,
                SystemClock.elapsedRealtime() - startedAt
            )
            // Every caught error, including the timeout, reports failure as false instead of
            // throwing.
            false
        }
    }
}
