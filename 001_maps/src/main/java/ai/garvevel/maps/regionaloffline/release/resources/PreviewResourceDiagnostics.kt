/*
 * Logs how much of the preview and ambient map resources for one data source are cached, using
 * Android logging through OfflineAmbientAuditLog and nothing else. logReadinessSummary logs a
 * single status snapshot and warns about flag combinations that do not agree. logCacheStatus first
 * calls logReadinessSummary, then checks the ambient database file, each preview style, sprites,
 * TileJSON and glyphs. For each group it checks every catalog prefetch entry's cache key against
 * AmbientStyleCache, counts misses and ends with a summary line. logStyleTileTemplateAudit only
 * forwards its arguments to PreviewStyleTileTemplateAudit.
 */
package ai.garvevel.maps.regionaloffline.release.resources

import ai.garvevel.maps.offline.OfflineAmbientAuditLog
import ai.garvevel.maps.regionaloffline.release.internal.TileServerDataSource
import android.content.Context

/**
 * Release-facing preview / ambient cache diagnostics.
 */
object PreviewResourceDiagnostics {

    const val LOG_TAG = "ROAmbientAudit"

    /**
     * Takes one snapshot from PreviewResourceReadiness.refreshStatus and reads every flag from it,
     * so the info line and the warnings after it describe the same state.
     */
    fun logReadinessSummary(context: Context, dataSourceId: Int, reason: String) {
        val app = context.applicationContext
        val status = PreviewResourceReadiness.refreshStatus(app, dataSourceId)
        val styleJsonCached = status.styleJsonCached
        val spritesReady = status.spritesReady
        OfflineAmbientAuditLog.i(
            "readiness reason=%s ds=%d tileServer=%s downloadReady=%s stylesReady=%s styleJsonCached=%s ambientReady=%s tileJsonReady=%s spritesReady=%s displayReady=%s cachedStyles=%s",
            reason,
            dataSourceId,
            TileServerDataSource.displayLabelForId(dataSourceId),
            status.downloadReady,
            status.stylesReady,
            styleJsonCached,
            status.ambientReady,
            status.tileJsonReady,
            spritesReady,
            status.displayReady,
            status.cachedPreviewStyleNames.joinToString(",").ifEmpty { "none" },
        )
        // Only the NB_MAP_TILE data source gets this warning: its style JSON is cached, but its
        // TileJSON is not ready.
        if (styleJsonCached && !status.tileJsonReady && dataSourceId == TileServerDataSource.NB_MAP_TILE) {
            OfflineAmbientAuditLog.w(
                "readiness styleJsonCachedButTileJsonMissing reason=%s ds=%d (MapTiler openmaptiles TileJSON not prefetched?)",
                reason,
                dataSourceId,
            )
        }
        // Applies to every data source; it fires when the style JSON is cached but the sprites are
        // not.
        if (styleJsonCached && !spritesReady) {
            OfflineAmbientAuditLog.w(
                "readiness styleJsonCachedButSpritesMissing reason=%s ds=%d (map setStyle without download-page sprite prefetch?)",
                reason,
                dataSourceId,
            )
        }
        // Fires when sprites are cached but the status does not report display readiness.
        if (spritesReady && !status.displayReady) {
            OfflineAmbientAuditLog.w(
                "readiness spritesReadyButDisplayWarmMissing reason=%s ds=%d",
                reason,
                dataSourceId,
            )
        }
    }

    /**
     * Logs in a fixed order: the readiness summary, the database file, per-style status, sprites,
     * TileJSON, then glyphs. The glyph section can return early, but by then every earlier section
     * has already been logged.
     */
    fun logCacheStatus(context: Context, dataSourceId: Int, reason: String) {
        val app = context.applicationContext
        logReadinessSummary(app, dataSourceId, reason)
        // The file length is read only when the path is a regular file, so a missing database logs
        // exists=false and bytes=0.
        val dbFile = AmbientStyleCache.ambientDatabaseFile(app)
        OfflineAmbientAuditLog.i(
            "cacheStatus reason=%s ds=%d db=%s exists=%s bytes=%d",
            reason,
            dataSourceId,
            dbFile.absolutePath,
            dbFile.isFile,
            if (dbFile.isFile) dbFile.length() else 0L,
        )
        // The pixel ratio is computed once and reused for the per-style sprite lists and the
        // overall sprite list, so both use the same entries.
        val displayRatio = PreviewResourceCatalog.displayPixelRatio(app)
        for (styleName in PreviewStyleCatalog.styleNames) {
            val uri = PreviewStyleCatalog.uriForName(styleName)
            val styleJsonCached = AmbientStyleCache.isStyleUriCached(app, uri)
            // Keeps only entries whose label starts with "sprite:" followed by this style name;
            // for style "x", a label "sprite:x@2x" is kept.
            val spriteEntries = PreviewResourceCatalog.spritePrefetchEntries(
                app,
                dataSourceId,
                displayRatio,
            ).filter { it.label.startsWith("sprite:$styleName") }
            // The isNotEmpty check matters because all() on an empty list is true, so a style with
            // no sprite entries would otherwise log spritesReady=true.
            val spritesReady = spriteEntries.isNotEmpty() &&
                spriteEntries.all { AmbientStyleCache.isResourceCached(app, it.cacheKey) }
            OfflineAmbientAuditLog.i(
                "cacheStatus style name=%s uri=%s styleJsonCached=%s spritesReady=%s ambientReady=%s spriteEntries=%d",
                styleName,
                uri,
                styleJsonCached,
                spritesReady,
                PreviewResourceReadiness.isStyleAmbientReady(app, styleName, dataSourceId),
                spriteEntries.size,
            )
        }
        // The unfiltered list covers every style, so the totals here are the sum across styles.
        val spriteEntries = PreviewResourceCatalog.spritePrefetchEntries(app, dataSourceId, displayRatio)
        // If there are no sprite entries at all, this logs a warning and skips the missing and
        // total summary.
        if (spriteEntries.isEmpty()) {
            OfflineAmbientAuditLog.w(
                "cacheStatus sprites: no prefetch entries ds=%d",
                dataSourceId,
            )
        } else {
            var spriteMissingCount = 0
            spriteEntries.forEach { entry ->
                val cached = AmbientStyleCache.isResourceCached(app, entry.cacheKey)
                if (!cached) spriteMissingCount++
                OfflineAmbientAuditLog.i(
                    "cacheStatus sprite label=%s cached=%s key=%s",
                    entry.label,
                    cached,
                    entry.cacheKey,
                )
            }
            // With 6 entries and 2 uncached, this logs a warning with missing=2 total=6; with no
            // misses, it logs an info line with total=6.
            if (spriteMissingCount > 0) {
                OfflineAmbientAuditLog.w(
                    "cacheStatus spritesReady=false missing=%d total=%d ds=%d",
                    spriteMissingCount,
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
        // An empty TileJSON list is logged only at debug level, unlike the warning for empty
        // sprites, so a data source without TileJSON entries does not produce a warning.
        if (tileJsonEntries.isEmpty()) {
            OfflineAmbientAuditLog.d(
                "cacheStatus tileJson: none ds=%d",
                dataSourceId,
            )
        } else {
            var tileJsonMissing = 0
            tileJsonEntries.forEach { entry ->
                val cached = AmbientStyleCache.isResourceCached(app, entry.cacheKey)
                if (!cached) tileJsonMissing++
                OfflineAmbientAuditLog.i(
                    "cacheStatus tileJson label=%s cached=%s key=%s",
                    entry.label,
                    cached,
                    entry.cacheKey,
                )
            }
            if (tileJsonMissing > 0) {
                OfflineAmbientAuditLog.w(
                    "cacheStatus tileJsonReady=false missing=%d total=%d ds=%d",
                    tileJsonMissing,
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
        // Returns early when glyphs are not configured, so no glyph catalog lookups run for that
        // data source.
        if (!PreviewResourceCatalog.glyphsConfigured(dataSourceId)) {
            OfflineAmbientAuditLog.w(
                "cacheStatus glyphs: not configured ds=%d",
                dataSourceId,
            )
            return
        }
        val glyphEntries = PreviewResourceCatalog.glyphPrefetchEntries(context, dataSourceId)
        if (glyphEntries.isEmpty()) {
            OfflineAmbientAuditLog.w(
                "cacheStatus glyphs: no prefetch entries ds=%d",
                dataSourceId,
            )
            return
        }
        // The excluded keys are used only for their count in the summary; excluded entries are
        // still checked and counted as missing if they are not cached.
        val excluded = PreviewGlyphPrefetchExclusions.readExcludedCacheKeys(context, dataSourceId)
        // Only for NB_MAP_TILE, each glyph's download URL and font stack are logged first, with
        // the stack taken from the label minus its "glyph:" prefix.
        if (dataSourceId == TileServerDataSource.NB_MAP_TILE) {
            glyphEntries.forEach { entry ->
                OfflineAmbientAuditLog.i(
                    "cacheStatus glyph catalog url=%s stack=%s",
                    entry.downloadUrl,
                    entry.label.removePrefix("glyph:"),
                )
            }
        }
        var glyphMissingCount = 0
        glyphEntries.forEach { entry ->
            val cached = AmbientStyleCache.isResourceCached(app, entry.cacheKey)
            if (!cached) glyphMissingCount++
            OfflineAmbientAuditLog.i(
                "cacheStatus glyph label=%s cached=%s key=%s",
                entry.label,
                cached,
                entry.cacheKey,
            )
        }
        // With 10 glyph entries, 3 uncached and 4 excluded, this logs a warning with missing=3
        // total=10 excluded=4 and the tile server label.
        if (glyphMissingCount > 0) {
            OfflineAmbientAuditLog.w(
                "cacheStatus glyphs missing=%d total=%d excluded=%d ds=%d tileServer=%s",
                glyphMissingCount,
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
     * Forwards every argument unchanged; runtimeStyleJson defaults to null when the caller has no
     * runtime style JSON.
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
            context = context,
            dataSourceId = dataSourceId,
            styleName = styleName,
            tileDbPaths = tileDbPaths,
            reason = reason,
            runtimeStyleJson = runtimeStyleJson,
        )
    }
}
