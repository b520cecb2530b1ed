/*
 * Answers whether the ambient offline pack for a data source is fully cached, by checking style
 * documents, sprites, TileJSON entries, glyphs and prefetch URLs against the resource cache. Each
 * public check opens one read session for its work. When no session can be opened, it falls back
 * to a per-key cache lookup. Private overloads take a session as a parameter, so one probe can
 * share a single session. probe combines every signal into an AmbientProbeStatus, and the
 * single-flag helpers are shortcuts over the same checks.
 */
package ai.garvevel.maps.regionaloffline.ambient.probe

import ai.garvevel.maps.regionaloffline.ambient.bundle.AmbientBundleUrlValidator
import ai.garvevel.maps.regionaloffline.ambient.cache.AmbientDbReadSession
import ai.garvevel.maps.regionaloffline.ambient.cache.AmbientStyleCache
import ai.garvevel.maps.regionaloffline.ambient.catalog.AmbientGlyphHttpPrefetcher
import ai.garvevel.maps.regionaloffline.ambient.catalog.AmbientResourceCatalog
import ai.garvevel.maps.regionaloffline.ambient.catalog.AmbientStyleCatalog

import android.content.Context
import ai.garvevel.maps.regionaloffline.ambient.catalog.AmbientDataSource

/**
 * 自动离线包（ambient）**发现层**探测。
 */
object AmbientReadinessProbe {

    /**
     * Opens a session just for this style; if open yields null, the check runs with per-key cache
     * lookups instead.
     */
    fun isStyleAmbientReady(
        context: Context,
        styleName: String,
        dataSourceId: Int,
    ): Boolean = AmbientDbReadSession.open(context)?.use { session ->
        isStyleAmbientReady(context, styleName, dataSourceId, session)
    } ?: isStyleAmbientReady(context, styleName, dataSourceId, null)

    /**
     * A style is ready only when its style URI and all of its sprite resources are cached. The
     * style URI is checked first, so a missing style stops before any sprite lookup.
     */
    fun isStyleAmbientReady(
        context: Context,
        styleName: String,
        dataSourceId: Int,
        session: AmbientDbReadSession?,
    ): Boolean {
        val styleUri = AmbientStyleCatalog.uriForName(styleName)
        if (!isCached(context, styleUri, session)) return false
        // Export sprite entries take precedence; when any carry this style's label prefix, only
        // those are checked.
        val exportSprites = AmbientResourceCatalog.spriteExportEntries(context, dataSourceId)
            .filter { it.label.startsWith("sprite:$styleName") }
        if (exportSprites.isNotEmpty()) {
            return exportSprites.all { isCached(context, it.cacheKey, session) }
        }
        // Otherwise the 1x and 2x sprite entries are merged and deduplicated by cache key, so a
        // key shared by both scales is looked up once. An empty list makes the style count as
        // ready.
        val spriteKeys =
            AmbientResourceCatalog.spriteEntriesForStyleName(styleName, dataSourceId, 1f)
                .plus(AmbientResourceCatalog.spriteEntriesForStyleName(styleName, dataSourceId, 2f))
                .distinctBy { it.cacheKey }
        return spriteKeys.all { isCached(context, it.cacheKey, session) }
    }

    /**
     * Each style opens its own session through the public overload; an empty style list yields
     * true.
     */
    fun ambientReady(context: Context, dataSourceId: Int): Boolean {
        return AmbientStyleCatalog.styleNames.all { styleName ->
            isStyleAmbientReady(context, styleName, dataSourceId)
        }
    }

    /**
     * Reuses the caller's session for every style, so buildStatus does not reopen a session per
     * style.
     */
    private fun ambientReady(
        context: Context,
        dataSourceId: Int,
        session: AmbientDbReadSession?,
    ): Boolean = AmbientStyleCatalog.styleNames.all { styleName ->
        isStyleAmbientReady(context, styleName, dataSourceId, session)
    }

    // Only data source 2 needs TileJSON entries; every other source counts as ready.
    fun tileJsonReady(context: Context, dataSourceId: Int): Boolean = if (dataSourceId == AmbientDataSource.NB_MAP_TILE) {
        // A session is opened only for this data source; other sources skip the cache entirely.
        AmbientDbReadSession.open(context)?.use { session ->
            tileJsonReady(context, dataSourceId, session)
        } ?: tileJsonReady(context, dataSourceId, null)
    } else {
        true
    }

    private fun tileJsonReady(
        context: Context,
        dataSourceId: Int,
        session: AmbientDbReadSession?,
    ): Boolean {
        // Repeats the data source check, so callers that pass a session get the same answer as the
        // public overload.
        if (dataSourceId != AmbientDataSource.NB_MAP_TILE) return true
        val entries = AmbientResourceCatalog.tileJsonPrefetchEntries(context, dataSourceId)
        // Unlike the style sprite fallback, an empty entry list means not ready rather than
        // vacuously ready.
        if (entries.isEmpty()) return false
        return entries.all { isCached(context, it.cacheKey, session) }
    }

    /**
     * Glyph readiness is decided wholly by the prefetcher; this overload passes no session.
     */
    fun glyphComplete(context: Context, dataSourceId: Int): Boolean =
        AmbientGlyphHttpPrefetcher.areGlyphsReady(context, dataSourceId)

    fun spritesReady(context: Context, dataSourceId: Int): Boolean = AmbientDbReadSession.open(context)?.use { session ->
        spritesReady(context, dataSourceId, session)
    } ?: spritesReady(context, dataSourceId, null)

    private fun spritesReady(
        context: Context,
        dataSourceId: Int,
        session: AmbientDbReadSession?,
    ): Boolean {
        val entries = AmbientResourceCatalog.spriteExportEntries(context, dataSourceId)
        // An empty export list counts as not ready.
        if (entries.isEmpty()) return false
        return entries.all { isCached(context, it.cacheKey, session) }
    }

    /**
     * Validates the full set of prefetch cache keys for the source; no cache lookup is involved.
     */
    fun urlsValid(context: Context, dataSourceId: Int): Boolean {
        return AmbientBundleUrlValidator.validate(
            AmbientResourceCatalog.collectPrefetchCacheKeys(context, dataSourceId),
            dataSourceId,
        )
    }

    /**
     * The && short-circuits, so tileJsonReady runs only when every style is ready; each side opens
     * its own session.
     */
    fun downloadReady(context: Context, dataSourceId: Int): Boolean = ambientReady(context, dataSourceId)
            && tileJsonReady(context, dataSourceId)

    /**
     * Same value as downloadReady; the status object also fills both fields from one result.
     */
    fun stylesReady(context: Context, dataSourceId: Int): Boolean = downloadReady(context, dataSourceId)

    /**
     * Computes the whole status, including every signal it does not need, to read one derived
     * flag.
     */
    fun seedReady(context: Context, dataSourceId: Int): Boolean = probe(context, dataSourceId).seedReady

    fun probe(context: Context, dataSourceId: Int): AmbientProbeStatus {
        return AmbientDbReadSession.open(context)?.use { session -> buildStatus(context, dataSourceId, session) }
            ?: buildStatus(context, dataSourceId, null)
    }

    private fun buildStatus(
        context: Context,
        dataSourceId: Int,
        session: AmbientDbReadSession?,
    ): AmbientProbeStatus {
        // Each signal is computed separately with no short-circuit, so the status reports every
        // flag. With no session, the public overloads run and each attempts its own open.
        val ambient = if (session != null) {
            ambientReady(context, dataSourceId, session)
        } else {
            ambientReady(context, dataSourceId)
        }
        val tileJson = if (session != null) {
            tileJsonReady(context, dataSourceId, session)
        } else {
            tileJsonReady(context, dataSourceId)
        }
        val glyphs = if (session != null) {
            AmbientGlyphHttpPrefetcher.areGlyphsReady(context, dataSourceId, session)
        } else {
            glyphComplete(context, dataSourceId)
        }
        val sprites = if (session != null) {
            spritesReady(context, dataSourceId, session)
        } else {
            spritesReady(context, dataSourceId)
        }
        // Derived from the two results above instead of calling downloadReady, which avoids a
        // second pass over the cache.
        val download = ambient && tileJson
        val keys = AmbientResourceCatalog.collectPrefetchCacheKeys(context, dataSourceId)
        val urlsValid = AmbientBundleUrlValidator.validate(keys, dataSourceId)
        return AmbientProbeStatus(
            ambientReady = ambient,
            tileJsonReady = tileJson,
            glyphComplete = glyphs,
            spritesReady = sprites,
            downloadReady = download,
            stylesReady = download,
            urlsValid = urlsValid,
        )
    }

    /**
     * Uses the session's lookup when a session is given; otherwise AmbientStyleCache is asked for
     * each key.
     */
    private fun isCached(
        context: Context,
        cacheKey: String,
        session: AmbientDbReadSession?,
    ): Boolean = session?.isResourceCached(cacheKey) ?: AmbientStyleCache.isResourceCached(context, cacheKey)
}
