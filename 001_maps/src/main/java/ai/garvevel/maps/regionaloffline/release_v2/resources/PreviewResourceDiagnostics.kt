/*
 * Writes diagnostic log lines about how much of the preview resource cache is filled for one tile
 * data source. logReadinessSummary reduces a PreviewResourceReadiness status to one info line and
 * adds warnings for combinations that disagree with each other. logCacheStatus logs that summary
 * first, then reports the database file, each preview style, and the sprite, TileJSON and glyph
 * prefetch entries, checking each entry's cacheKey against PreviewResourceStore. The last two
 * methods only forward to other auditors. Nothing is kept between calls: every value is read fresh
 * and all output goes through OfflineAmbientAuditLog.
 */
package ai.garvevel.maps.regionaloffline.release_v2.resources

import ai.garvevel.maps.offline.OfflineAmbientAuditLog
import ai.garvevel.maps.regionaloffline.release_v2.internal.TileServerDataSource
import ai.garvevel.maps.regionaloffline.release_v2.preview.RegionalOfflineQueryChainLog
import ai.garvevel.maps.regionaloffline.release_v2.preview.store.PreviewResourceStore
import android.content.Context

/** Tile prefetch / cache diagnostics for preview resource downloads. */
internal object PreviewResourceDiagnostics {

    const val LOG_TAG = "ROAmbientAudit"

    /** Readiness summary (no per-resource lines). */
    fun logReadinessSummary(context: Context, dataSourceId: Int, reason: String) {
        val app = context.applicationContext
        // Every status field logged below comes from this single snapshot, so the summary line and
        // the warnings after it describe the same state.
        val status = PreviewResourceReadiness.refreshStatus(app, dataSourceId)
        val styleJsonCached = status.styleJsonCached
        val stylesForMap = status.cachedPreviewStyleNames.joinToString(",")
        // An empty style list joins to an empty string, so it is logged as "none" rather than as a
        // blank value after cachedStyles=.
        val stylesSummary = if (stylesForMap.isEmpty()) "none" else stylesForMap
        OfflineAmbientAuditLog.i(
            "readiness reason=%s ds=%d tileServer=%s downloadReady=%s stylesReady=%s styleJsonCached=%s " +
                "ambientReady=%s tileJsonReady=%s spritesReady=%s displayReady=%s cachedStyles=%s",
            reason,
            dataSourceId,
            TileServerDataSource.displayLabelForId(dataSourceId),
            status.downloadReady,
            status.stylesReady,
            styleJsonCached,
            status.ambientReady,
            status.tileJsonReady,
            status.spritesReady,
            status.displayReady,
            stylesSummary,
        )
        // The TileJSON gap is only checked for NB_MAP_TILE; for other sources a cached style with
        // missing TileJSON produces no warning here.
        if (styleJsonCached && !status.tileJsonReady && dataSourceId == TileServerDataSource.NB_MAP_TILE) {
            OfflineAmbientAuditLog.w(
                "readiness styleJsonCachedButTileJsonMissing reason=%s ds=%d " +
                    "(MapTiler openmaptiles TileJSON not prefetched?)",
                reason,
                dataSourceId,
            )
        }
        // Unlike the TileJSON check, this applies to every data source.
        if (styleJsonCached && !status.spritesReady) {
            OfflineAmbientAuditLog.w(
                "readiness styleJsonCachedButSpritesMissing reason=%s ds=%d " +
                    "(map setStyle without download-page sprite prefetch?)",
                reason,
                dataSourceId,
            )
        }
        // Flags sprites that are cached while the display status is still false.
        if (status.spritesReady && !status.displayReady) {
            OfflineAmbientAuditLog.w(
                "readiness spritesReadyButDisplayWarmMissing reason=%s ds=%d",
                reason,
                dataSourceId,
            )
        }
    }

    /**
     * Logs in a fixed order: readiness summary, database file, per-style state, sprites, TileJSON,
     * then glyphs; glyphs come last so the early returns below only cut off glyph output.
     */
    fun logCacheStatus(context: Context, dataSourceId: Int, reason: String) {
        val app = context.applicationContext
        logReadinessSummary(app, dataSourceId, reason)
        val dbFile = PreviewResourceStore.databaseFile(app, dataSourceId)
        // bytes is 0 when the path is missing or is not a regular file, so length() is only
        // reported for an existing file.
        OfflineAmbientAuditLog.i(
            "cacheStatus reason=%s ds=%d db=%s exists=%s bytes=%d",
            reason,
            dataSourceId,
            dbFile.absolutePath,
            dbFile.isFile,
            if (dbFile.isFile) dbFile.length() else 0L,
        )

        // The pixel ratio is read once and reused, so the per-style loop and the overall sprite
        // list are built from the same ratio.
        val ratio = PreviewResourceCatalog.displayPixelRatio(app)
        for (styleName in PreviewStyleCatalog.styleNames) {
            val styleUri = PreviewStyleCatalog.uriForName(styleName)
            val styleJsonCached = PreviewResourceStore.isStyleUriCached(app, styleUri, dataSourceId)
            // The full sprite list is rebuilt for each style and narrowed by label prefix; for
            // style "x" only labels beginning "sprite:x" are kept.
            val spriteForStyle = PreviewResourceCatalog.spritePrefetchEntries(app, dataSourceId, ratio)
                .filter { it.label.startsWith("sprite:$styleName") }
            // The isNotEmpty guard is needed because all() on an empty list returns true, which
            // would report a style with no sprite entries as ready.
            val spritesReady = spriteForStyle.isNotEmpty() &&
                spriteForStyle.all { PreviewResourceStore.isResourceCached(app, it.cacheKey, dataSourceId) }
            OfflineAmbientAuditLog.i(
                "cacheStatus style name=%s uri=%s styleJsonCached=%s spritesReady=%s ambientReady=%s spriteEntries=%d",
                styleName,
                styleUri,
                styleJsonCached,
                spritesReady,
                PreviewResourceReadiness.isStyleAmbientReady(app, styleName, dataSourceId),
                spriteForStyle.size,
            )
        }

        val spriteEntries = PreviewResourceCatalog.spritePrefetchEntries(app, dataSourceId, ratio)
        if (spriteEntries.isEmpty()) {
            OfflineAmbientAuditLog.w("cacheStatus sprites: no prefetch entries ds=%d", dataSourceId)
        } else {
            // Each sprite entry is logged whether or not it is cached, and the misses are counted
            // for the closing line; e.g. 2 uncached out of 6 logs missing=2 total=6.
            var missingSprites = 0
            for (entry in spriteEntries) {
                val cached = PreviewResourceStore.isResourceCached(app, entry.cacheKey, dataSourceId)
                if (!cached) {
                    missingSprites++
                }
                OfflineAmbientAuditLog.i(
                    "cacheStatus sprite label=%s cached=%s key=%s",
                    entry.label,
                    cached,
                    entry.cacheKey,
                )
            }
            if (missingSprites > 0) {
                OfflineAmbientAuditLog.w(
                    "cacheStatus spritesReady=false missing=%d total=%d ds=%d",
                    missingSprites,
                    spriteEntries.size,
                    dataSourceId,
                )
            } else {
                OfflineAmbientAuditLog.i(
                    "cacheStatus spritesReady=true total=%d ds=%d",
                    spriteEntries.size,
                    dataSourceId,
                )
            }
        }

        val tileJsonEntries = PreviewResourceCatalog.tileJsonPrefetchEntries(app, dataSourceId)
        // An empty TileJSON list is logged at debug level, whereas an empty sprite list is a
        // warning.
        if (tileJsonEntries.isEmpty()) {
            OfflineAmbientAuditLog.d("cacheStatus tileJson: none ds=%d", dataSourceId)
        } else {
            var missingTileJson = 0
            for (entry in tileJsonEntries) {
                val cached = PreviewResourceStore.isResourceCached(app, entry.cacheKey, dataSourceId)
                if (!cached) {
                    missingTileJson++
                }
                OfflineAmbientAuditLog.i(
                    "cacheStatus tileJson label=%s cached=%s key=%s",
                    entry.label,
                    cached,
                    entry.cacheKey,
                )
            }
            if (missingTileJson > 0) {
                OfflineAmbientAuditLog.w(
                    "cacheStatus tileJsonReady=false missing=%d total=%d ds=%d",
                    missingTileJson,
                    tileJsonEntries.size,
                    dataSourceId,
                )
            } else {
                OfflineAmbientAuditLog.i(
                    "cacheStatus tileJsonReady=true total=%d ds=%d",
                    tileJsonEntries.size,
                    dataSourceId,
                )
            }
        }

        // Without a glyph configuration the method ends here, skipping both the glyph catalog and
        // the cache check.
        if (!PreviewResourceCatalog.glyphsConfigured(dataSourceId)) {
            OfflineAmbientAuditLog.w("cacheStatus glyphs: not configured ds=%d", dataSourceId)
            return
        }

        // Glyph entries and exclusions are looked up with the caller's context, while the cache
        // checks below use the application context.
        val glyphEntries = PreviewResourceCatalog.glyphPrefetchEntries(context, dataSourceId)
        if (glyphEntries.isEmpty()) {
            OfflineAmbientAuditLog.w("cacheStatus glyphs: no prefetch entries ds=%d", dataSourceId)
            return
        }

        // Exclusions are only reported as a count; excluded keys are still checked and counted in
        // missingGlyphs like any other entry.
        val excluded = PreviewGlyphPrefetchExclusions.readExcludedCacheKeys(context, dataSourceId)
        // Only for NB_MAP_TILE is each glyph's download URL and font stack logged before the cache
        // check.
        if (dataSourceId == TileServerDataSource.NB_MAP_TILE) {
            for (entry in glyphEntries) {
                // removePrefix leaves the label unchanged when it does not start with "glyph:".
                val stack = entry.label.removePrefix("glyph:")
                OfflineAmbientAuditLog.i(
                    "cacheStatus glyph catalog url=%s stack=%s",
                    entry.downloadUrl,
                    stack,
                )
            }
        }

        var missingGlyphs = 0
        for (entry in glyphEntries) {
            val cached = PreviewResourceStore.isResourceCached(app, entry.cacheKey, dataSourceId)
            if (!cached) {
                missingGlyphs++
            }
            OfflineAmbientAuditLog.i(
                "cacheStatus glyph label=%s cached=%s key=%s",
                entry.label,
                cached,
                entry.cacheKey,
            )
        }
        // The summary repeats the tile server label so a missing-glyph warning can be read on its
        // own.
        if (missingGlyphs > 0) {
            OfflineAmbientAuditLog.w(
                "cacheStatus glyphs missing=%d total=%d excluded=%d ds=%d tileServer=%s",
                missingGlyphs,
                glyphEntries.size,
                excluded.size,
                dataSourceId,
                TileServerDataSource.displayLabelForId(dataSourceId),
            )
        } else {
            OfflineAmbientAuditLog.i(
                "cacheStatus glyphs allCached=%d excluded=%d ds=%d",
                glyphEntries.size,
                excluded.size,
                dataSourceId,
            )
        }
    }

    /**
     * Forwards every argument unchanged to PreviewStyleTileTemplateAudit.logAudit;
     * runtimeStyleJson defaults to null when the caller has no live style JSON.
     */
    fun logStyleTileTemplateAudit(
        context: Context,
        dataSourceId: Int,
        styleName: String,
        tileDbPaths: List<String>,
        reason: String,
        runtimeStyleJson: String? = null,
    ) {
        PreviewStyleTileTemplateAudit.logAudit(
            context,
            dataSourceId,
            styleName,
            tileDbPaths,
            reason,
            runtimeStyleJson,
        )
    }

    fun logQueryChainState(
        context: Context,
        dataSourceId: Int,
        tileDbPaths: List<String>,
        reason: String,
    ) {
        // The callee takes reason before dataSourceId, so arguments are reordered here rather than
        // passed through in the same order.
        RegionalOfflineQueryChainLog.logSdkState(context, reason, dataSourceId, tileDbPaths)
    }
}
