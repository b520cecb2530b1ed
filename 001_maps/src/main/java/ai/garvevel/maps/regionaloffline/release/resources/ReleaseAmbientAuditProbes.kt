/*
 * Builds a diagnostic snapshot of how many TileJSON and release glyph resources for one data
 * source sit in the offline ambient style cache. collect refreshes the readiness status, then
 * probes each catalog entry three ways: a presence check, the stored byte length, and an actual
 * read of the data. Entries that are absent, or reported present but unreadable, are listed by
 * label and get a formatted detail line. Glyph counts from the catalog, the exclusion list and the
 * range policy are folded into one metadata string.
 */
package ai.garvevel.maps.regionaloffline.release.resources

import ai.garvevel.maps.offline.OfflineAmbientStyleCache
import android.content.Context

/**
 * TileJSON / glyph ambient cache probes using [PreviewResourceCatalog] keys.
 */
object ReleaseAmbientAuditProbes {

    /**
     * Output of collect, where each summary is "cached/total" or "n/a" when nothing applies.
     */
    data class Result(
        val tileJson: ProbeSummary,
        val glyphsRelease: ProbeSummary,
        val glyphMeta: String,
        val status: PreviewResourceStatus,
    )

    data class ProbeSummary(
        val summary: String,
        val missingLabels: List<String> = emptyList(),
        val probeMismatches: List<String> = emptyList(),
        val problemDetails: List<String> = emptyList(),
    )

    private data class ResourceProbe(
        val label: String,
        val cacheKey: String,
        val probeHit: Boolean,
        val dbBytes: Long,
        val readBytes: Int?,
    ) {
        /**
         * A read counts as good only when data came back holding at least one byte, so null and
         * empty reads both fail.
         */
        val readOk: Boolean get() = readBytes != null && readBytes > 0
        /**
         * Flags entries the presence check calls cached whose data still cannot be read.
         */
        val probeMismatch: Boolean get() = probeHit && !readOk
    }

    fun collect(context: Context, dataSourceId: Int): Result {
        val appContext = context.applicationContext
        val status = PreviewResourceReadiness.refreshStatus(appContext, dataSourceId)
        val tileJson = buildTileJsonLines(appContext, dataSourceId)
        val glyphsRelease = buildReleaseGlyphLines(appContext, dataSourceId)
        val candidateCount = PreviewResourceCatalog.glyphCandidateEntries(appContext, dataSourceId).size
        val requiredCount = PreviewResourceCatalog.glyphPrefetchEntries(appContext, dataSourceId).size
        val excludedCount = PreviewGlyphPrefetchExclusions
            .readExcludedCacheKeys(appContext, dataSourceId)
            .size
        val rangeCount = PreviewGlyphRangePolicy.catalogRanges(dataSourceId).size
        // Stacks are estimated as required entries divided by ranges using integer division, and
        // are zero when either count is zero; e.g. 60 required over 20 ranges gives stacks~3.
        val stackCount = if (rangeCount > 0 && requiredCount > 0) requiredCount / rangeCount else 0
        val glyphMeta = buildString {
            append("stacks~")
            append(stackCount)
            append(" ranges=")
            append(rangeCount)
            append(" candidate=")
            append(candidateCount)
            append(" required=")
            append(requiredCount)
            append(" excluded=")
            append(excludedCount)
        }
        return Result(
            tileJson = tileJson,
            glyphsRelease = glyphsRelease,
            glyphMeta = glyphMeta,
            status = status,
        )
    }

    private fun probeResource(context: Context, label: String, cacheKey: String): ResourceProbe {
        val probeHit = AmbientStyleCache.isResourceCached(context, cacheKey)
        val dbBytes = OfflineAmbientStyleCache.resourceByteLength(context, cacheKey)
        val readBytes = OfflineAmbientStyleCache.readCachedResourceData(context, cacheKey)?.size
        return ResourceProbe(
            label = label,
            cacheKey = cacheKey,
            probeHit = probeHit,
            dbBytes = dbBytes,
            readBytes = readBytes,
        )
    }

    private fun formatProbeLine(prefix: String, probe: ResourceProbe): String {
        return buildString {
            append(prefix)
            append(':')
            append(probe.label)
            append(" cached=")
            append(probe.probeHit)
            append(" dbBytes=")
            append(probe.dbBytes)
            append(" readBytes=")
            // A failed read prints as -1, so the field always shows a number.
            append(probe.readBytes ?: -1)
            append(" readOk=")
            append(probe.readOk)
            if (probe.probeMismatch) {
                append(" probeMismatch=true")
            }
            append(" cacheKey=")
            append(probe.cacheKey)
        }
    }

    private fun buildTileJsonLines(context: Context, dataSourceId: Int): ProbeSummary {
        val entries = PreviewResourceCatalog.tileJsonPrefetchEntries(context, dataSourceId)
        // With no TileJSON entries the summary is "n/a" and all lists stay empty.
        if (entries.isEmpty()) {
            return ProbeSummary("n/a")
        }
        var cached = 0
        val missingLabels = mutableListOf<String>()
        val probeMismatches = mutableListOf<String>()
        val problemDetails = mutableListOf<String>()
        entries.forEach { entry ->
            val probe = probeResource(context, entry.label, entry.cacheKey)
            // The cached total depends only on the presence check, and byte counts play no part in
            // it.
            if (probe.probeHit) cached++ else missingLabels.add(entry.label)
            if (probe.probeMismatch) {
                probeMismatches.add(entry.label)
            }
            // Detail lines are kept only for problem entries; e.g. 3 entries with one absent and
            // one mismatched give summary "2/3", one missing label, one mismatch and two detail
            // lines.
            if (!probe.probeHit || probe.probeMismatch) {
                problemDetails.add(formatProbeLine("tileJson", probe))
            }
        }
        return ProbeSummary(
            summary = "$cached/${entries.size}",
            missingLabels = missingLabels,
            probeMismatches = probeMismatches,
            problemDetails = problemDetails,
        )
    }

    private fun buildReleaseGlyphLines(context: Context, dataSourceId: Int): ProbeSummary {
        // Unlike the TileJSON pass, glyphs separate not configured ("n/a") from configured with no
        // entries ("0/0").
        if (!PreviewResourceCatalog.glyphsConfigured(dataSourceId)) {
            return ProbeSummary("n/a")
        }
        val entries = PreviewResourceCatalog.glyphPrefetchEntries(context, dataSourceId)
        if (entries.isEmpty()) {
            return ProbeSummary("0/0")
        }
        var cached = 0
        val missingLabels = mutableListOf<String>()
        val probeMismatches = mutableListOf<String>()
        val problemDetails = mutableListOf<String>()
        entries.forEach { entry ->
            val probe = probeResource(context, entry.label, entry.cacheKey)
            if (probe.probeHit) cached++ else missingLabels.add(entry.label)
            if (probe.probeMismatch) {
                probeMismatches.add(entry.label)
            }
            if (!probe.probeHit || probe.probeMismatch) {
                // Follows the TileJSON pass rules, with a "glyphRelease" prefix on each detail
                // line.
                problemDetails.add(formatProbeLine("glyphRelease", probe))
            }
        }
        return ProbeSummary(
            summary = "$cached/${entries.size}",
            missingLabels = missingLabels,
            probeMismatches = probeMismatches,
            problemDetails = problemDetails,
        )
    }
}
