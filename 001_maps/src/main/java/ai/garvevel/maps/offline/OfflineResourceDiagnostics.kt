/*
 * Audits which offline map resources for one data source are actually usable from the local caches
 * and reports the result through OfflineAmbientAuditLog. logAudit gathers network state, catalog
 * configuration and per-category results from the style, legacy glyph and sprite builders, plus an
 * optional release probe, then logs one info summary line, per-resource warnings, an ok or MISSING
 * verdict and a few targeted warnings. Every per-resource check goes through probeResource, which
 * sets a cache-hit flag beside the real read size, and formatProbeLine turns problem probes into
 * warning text. Nothing is kept between calls, so each audit recomputes everything from the
 * caches.
 */
package ai.garvevel.maps.offline

import ai.garvevel.maps.regionaloffline.RegionalOfflineNetwork
import ai.garvevel.maps.regionaloffline.release.resources.ReleaseAmbientAuditProbes
import android.content.Context

internal object OfflineResourceDiagnostics {

    /**
     * Writes log output only and returns nothing; reason is echoed into the summary and verdict
     * lines so separate audit runs can be told apart in the log.
     */
    fun logAudit(
        context: Context,
        dataSourceId: Int,
        reason: String,
        tileDbPaths: List<String>? = null,
    ) {
        // Every helper below is given the application context rather than the caller's context.
        val appContext = context.applicationContext
        val online = RegionalOfflineNetwork.hasInternet(appContext)
        val glyphsConfigured = OfflineResourceCatalog.glyphsConfigured(dataSourceId)
        val markerStyleReady = OfflineMapStylePrefetcher.isMarkedCached(appContext, dataSourceId)
        val dbFile = OfflineAmbientStyleCache.ambientDatabaseFile(appContext)
        val styleLines = buildStyleLines(appContext, dataSourceId)
        val glyphLegacyLines = buildGlyphLegacyLines(appContext, dataSourceId)
        val spriteLines = buildSpriteSummary(appContext, dataSourceId)
        // Any exception from the release probe collection becomes null, so the release columns log
        // as n/a or false instead of aborting the whole audit.
        val releaseAudit =
            runCatching { ReleaseAmbientAuditProbes.collect(appContext, dataSourceId) }.getOrNull()

        OfflineAmbientAuditLog.i(
            "audit reason=%s ds=%d online=%s dbSize=%d styles=%s sprites=%s glyphsLegacy=%s " +
                "tileJson=%s glyphsRelease=%s %s " +
                "releaseStylesReady=%s releaseDownloadReady=%s releaseAmbientReady=%s " +
                "releaseTileJsonReady=%s releaseGlyphsReady=%s markedCachedLegacy=%s tileDbCount=%d",
            reason,
            dataSourceId,
            online,
            if (dbFile.isFile) dbFile.length() else 0L,
            styleLines.summary,
            spriteLines.summary,
            glyphLegacyLines.summary,
            releaseAudit?.tileJson?.summary ?: "n/a",
            releaseAudit?.glyphsRelease?.summary ?: "n/a",
            releaseAudit?.glyphMeta ?: "glyphMeta=n/a",
            releaseAudit?.status?.stylesReady ?: false,
            releaseAudit?.status?.downloadReady ?: false,
            releaseAudit?.status?.ambientReady ?: false,
            releaseAudit?.status?.tileJsonReady ?: false,
            releaseAudit?.status?.glyphsReady ?: false,
            markerStyleReady,
            tileDbPaths?.size ?: -1,
        )

        val missingStyles = styleLines.missingLabels
        val missingGlyphsLegacy = glyphLegacyLines.missingLabels
        val missingSprites = spriteLines.missingLabels
        val missingTileJson = releaseAudit?.tileJson?.missingLabels ?: emptyList()
        val missingGlyphsRelease = releaseAudit?.glyphsRelease?.missingLabels ?: emptyList()
        // Mismatches from all five categories are merged in a fixed order: styles, legacy glyphs,
        // sprites, TileJSON, release glyphs.
        val probeMismatches = buildList {
            addAll(styleLines.probeMismatches)
            addAll(glyphLegacyLines.probeMismatches)
            addAll(spriteLines.probeMismatches)
            addAll(releaseAudit?.tileJson?.probeMismatches ?: emptyList())
            addAll(releaseAudit?.glyphsRelease?.probeMismatches ?: emptyList())
        }
        val markerOnlyStyles = styleLines.markerOnlyLabels
        val problemDetails = buildList {
            addAll(styleLines.problemDetails)
            addAll(glyphLegacyLines.problemDetails)
            addAll(spriteLines.problemDetails)
            addAll(releaseAudit?.tileJson?.problemDetails ?: emptyList())
            addAll(releaseAudit?.glyphsRelease?.problemDetails ?: emptyList())
        }

        if (problemDetails.isNotEmpty()) {
            // Each problem detail gets its own warning line, so a source with many gaps can
            // produce many lines.
            problemDetails.forEach { OfflineAmbientAuditLog.w("audit %s", it) }
        }

        // Marker-only styles count as a failure here, even though the style summary counts them as
        // cached.
        val noMissing =
            missingStyles.isEmpty() &&
                missingGlyphsLegacy.isEmpty() &&
                missingSprites.isEmpty() &&
                missingTileJson.isEmpty() &&
                missingGlyphsRelease.isEmpty() &&
                probeMismatches.isEmpty() &&
                markerOnlyStyles.isEmpty()

        if (noMissing) {
            OfflineAmbientAuditLog.i("audit ok reason=%s (no missing / mismatch)", reason)
        } else {
            OfflineAmbientAuditLog.w(
                "audit MISSING styles=%s glyphsLegacy=%s tileJson=%s glyphsRelease=%s " +
                    "sprites=%s markerOnlyStyles=%s probeMismatch=%s",
                missingStyles,
                missingGlyphsLegacy,
                missingTileJson,
                missingGlyphsRelease,
                missingSprites,
                markerOnlyStyles,
                probeMismatches,
            )
        }

        // With no release audit, the legacy marker flag stands in; for example, offline with a
        // null audit and markerStyleReady false gives this warning, while being online always
        // skips it.
        if (!online && !(releaseAudit?.status?.stylesReady ?: markerStyleReady)) {
            OfflineAmbientAuditLog.w("audit offline bind blocked: releaseStylesReady=false")
        }
        if (!glyphsConfigured) {
            OfflineAmbientAuditLog.w("audit glyphs not configured for ds=%d", dataSourceId)
        }
        // These release checks run only when the probe collection succeeded.
        if (releaseAudit != null &&
            releaseAudit.status.styleJsonCached &&
            !releaseAudit.status.tileJsonReady
        ) {
            OfflineAmbientAuditLog.w(
                "audit styleJsonCachedButTileJsonMissing ds=%d (MapTiler TileJSON not in ambient?)",
                dataSourceId,
            )
        }
        if (releaseAudit != null &&
            releaseAudit.status.ambientReady &&
            !releaseAudit.status.glyphsReady
        ) {
            OfflineAmbientAuditLog.w(
                "audit ambientReadyButGlyphsReleaseMissing ds=%d %s",
                dataSourceId,
                releaseAudit.glyphMeta,
            )
        }
    }

    /**
     * Makes three separate lookups on the same key, one existence check and two byte reads, so a
     * resource can be reported as present yet unreadable.
     */
    private fun probeResource(
        context: Context,
        label: String,
        cacheKey: String,
    ): ResourceProbe {
        val probeHit = OfflineResourceDownloader.isResourceCached(context, cacheKey)
        val dbBytes = OfflineAmbientStyleCache.resourceByteLength(context, cacheKey)
        val readBytes = OfflineAmbientStyleCache.readCachedResourceData(context, cacheKey)?.size
        return ResourceProbe(label, cacheKey, probeHit, dbBytes, readBytes)
    }

    private fun formatProbeLine(
        prefix: String,
        probe: ResourceProbe,
        extra: String = "",
    ): String {
        // The extra text is joined with a leading space only when it is non-empty, so lines
        // without it don't end in a stray space.
        val tail = if (extra.isNotEmpty()) " $extra" else ""
        return buildString {
            append(prefix)
            append(':')
            append(probe.label)
            append(" cached=")
            append(probe.probeHit)
            append(" dbBytes=")
            append(probe.dbBytes)
            append(" readBytes=")
            // A read that returned null is logged as -1, which keeps it apart from a real
            // zero-length read.
            append(probe.readBytes ?: -1)
            append(" readOk=")
            append(probe.readOk)
            if (probe.probeMismatch) {
                append(" probeMismatch=true")
            }
            append(" cacheKey=")
            append(probe.cacheKey)
            append(tail)
        }
    }

    /**
     * A style counts as cached if either the ambient cache or the prefetcher's marker reports it,
     * but a marker-only hit is still listed separately as a problem.
     */
    private fun buildStyleLines(context: Context, dataSourceId: Int): ResourceLines {
        val entries = OfflineResourceCatalog.styleEntries(dataSourceId)
        var cached = 0
        val missing = mutableListOf<String>()
        val probeMismatches = mutableListOf<String>()
        val markerOnly = mutableListOf<String>()
        val problemDetails = mutableListOf<String>()
        entries.forEach { entry ->
            val name = entry.label.removePrefix("style:")
            val ambientHit = OfflineAmbientStyleCache.isStyleUriCached(context, entry.cacheKey)
            // The marker hit is counted only when the ambient lookup missed, so the two flags
            // can't both be true for one entry.
            val markerHit =
                OfflineMapStylePrefetcher.isStyleCached(context, name, dataSourceId) && !ambientHit
            val hit = ambientHit || markerHit
            if (hit) {
                cached++
            } else {
                missing += name
            }
            if (markerHit) {
                markerOnly += name
            }
            val probe = probeResource(context, name, entry.cacheKey)
            if (probe.probeMismatch) {
                probeMismatches += name
            }
            // A detail line is written for a style that is missing, cached only by marker, or
            // present but unreadable.
            if (!hit || markerHit || probe.probeMismatch) {
                // Report the combined ambient/marker hit as the "cached" flag.
                problemDetails += formatProbeLine(
                    "style",
                    probe.copy(probeHit = hit),
                    "ambient=$ambientHit markerOnly=$markerHit",
                )
            }
        }
        // For example, four entries with two ambient hits and one marker hit give "3/4", with that
        // one marker entry also in markerOnlyLabels.
        return ResourceLines(
            summary = "$cached/${entries.size}",
            problemDetails = problemDetails,
            missingLabels = missing,
            probeMismatches = probeMismatches,
            markerOnlyLabels = markerOnly,
        )
    }

    private fun buildGlyphLegacyLines(context: Context, dataSourceId: Int): ResourceLines {
        // When glyphs aren't configured the result has empty lists, so legacy glyphs can't make
        // the verdict report missing items.
        if (!OfflineResourceCatalog.glyphsConfigured(dataSourceId)) {
            return ResourceLines(summary = "n/a")
        }
        val entries = OfflineResourceCatalog.glyphPrefetchEntries(context, dataSourceId)
        var cached = 0
        val missing = mutableListOf<String>()
        val probeMismatches = mutableListOf<String>()
        val problemDetails = mutableListOf<String>()
        entries.forEach { entry ->
            val probe = probeResource(context, entry.label, entry.cacheKey)
            // Unlike styles, a glyph hit depends only on the downloader's cache probe.
            if (probe.probeHit) {
                cached++
            } else {
                missing += entry.label
            }
            if (probe.probeMismatch) {
                probeMismatches += entry.label
            }
            if (!probe.probeHit || probe.probeMismatch) {
                problemDetails += formatProbeLine("glyphLegacy", probe)
            }
        }
        return ResourceLines(
            summary = "$cached/${entries.size}",
            problemDetails = problemDetails,
            missingLabels = missing,
            probeMismatches = probeMismatches,
        )
    }

    private fun buildSpriteSummary(context: Context, dataSourceId: Int): SpriteSummary {
        val sprites = OfflineResourceCatalog.spritePrefetchEntries(context, dataSourceId)
        // With no sprite entries the summary reads n/a and nothing is added to the missing or
        // mismatch lists.
        if (sprites.isEmpty()) {
            return SpriteSummary(summary = "n/a")
        }
        var cached = 0
        val missing = mutableListOf<String>()
        val probeMismatches = mutableListOf<String>()
        val problemDetails = mutableListOf<String>()
        sprites.forEach { entry ->
            val probe = probeResource(context, entry.label, entry.cacheKey)
            if (probe.probeHit) {
                cached++
            } else {
                missing += entry.label
            }
            if (probe.probeMismatch) {
                probeMismatches += entry.label
            }
            if (!probe.probeHit || probe.probeMismatch) {
                problemDetails += formatProbeLine("sprite", probe)
            }
        }
        return SpriteSummary(
            summary = "$cached/${sprites.size}",
            problemDetails = problemDetails,
            missingLabels = missing,
            probeMismatches = probeMismatches,
        )
    }

    /**
     * Holds one resource's three lookup results; dbBytes is only printed and plays no part in
     * readOk or probeMismatch.
     */
    private data class ResourceProbe(
        val label: String,
        val cacheKey: String,
        val probeHit: Boolean,
        val dbBytes: Long,
        val readBytes: Int?,
    ) {
        /**
         * A zero-byte read counts as a failed read, the same as a null one.
         */
        val readOk: Boolean
            get() = readBytes != null && readBytes > 0

        /**
         * True only when the cache reports a hit but the data can't be read, for example probeHit
         * true with readBytes 0; a probe that misses is never a mismatch.
         */
        val probeMismatch: Boolean
            get() = probeHit && !readOk
    }

    /**
     * Result of one resource category; the defaults let a skipped category return just its summary
     * with empty lists.
     */
    private data class ResourceLines(
        val summary: String,
        val problemDetails: List<String> = emptyList(),
        val missingLabels: List<String> = emptyList(),
        val probeMismatches: List<String> = emptyList(),
        val markerOnlyLabels: List<String> = emptyList(),
    )

    /**
     * Has the same shape as ResourceLines without markerOnlyLabels, since sprites have no marker
     * fallback.
     */
    private data class SpriteSummary(
        val summary: String,
        val problemDetails: List<String> = emptyList(),
        val missingLabels: List<String> = emptyList(),
        val probeMismatches: List<String> = emptyList(),
    )
}
