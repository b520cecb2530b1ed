/*
 * Checks and fills the glyph cache for a data source. Glyph entries come from
 * PreviewResourceCatalog, and each counts as ready only when AmbientStyleCache reports its cache
 * key as cached. The ensure path downloads just the missing entries over HTTP, one at a time in
 * list order. It then rechecks the full set and throws IllegalStateException with a
 * STYLE_NOT_CACHED message if glyphs are unconfigured or still incomplete.
 */
package ai.garvevel.maps.regionaloffline.release.resources

import android.content.Context
import timber.log.Timber

internal object PreviewGlyphHttpFallback {

    /**
     * An unconfigured data source is never ready, while a configured one with an empty entry list
     * is ready because all() on an empty list is true.
     */
    fun areGlyphsReady(
        context: Context,
        dataSourceId: Int,
    ): Boolean {
        if (!PreviewResourceCatalog.glyphsConfigured(dataSourceId)) return false
        val entries = PreviewResourceCatalog.glyphPrefetchEntries(context, dataSourceId)
        return entries.all { entry ->
            AmbientStyleCache.isResourceCached(context, entry.cacheKey)
        }
    }

    suspend fun ensureGlyphsReady(
        context: Context,
        dataSourceId: Int,
    ) {
        if (areGlyphsReady(context, dataSourceId)) {
            Timber.tag(TAG).d("ensureGlyphsReady: already cached ds=%d", dataSourceId)
            return
        }
        if (!PreviewResourceCatalog.glyphsConfigured(dataSourceId)) {
            throw IllegalStateException("STYLE_NOT_CACHED: fontstack download URLs not configured ds=$dataSourceId")
        }
        val glyphs = PreviewResourceCatalog.glyphPrefetchEntries(context, dataSourceId)
        val missing = glyphs.filterNot { AmbientStyleCache.isResourceCached(context, it.cacheKey) }
        if (missing.isEmpty()) return
        // The excluded-key count is used only in the log line below.
        val excludedCount = PreviewGlyphPrefetchExclusions.readExcludedCacheKeys(context, dataSourceId).size
        Timber.tag(TAG).i(
            "ensureGlyphsReady HTTP fallback ds=%d missing=%d required=%d excluded=%d",
            dataSourceId,
            missing.size,
            glyphs.size,
            excludedCount,
        )
        missing.forEach { entry ->
            Timber.tag(TAG).i("glyph download url=%s cacheKey=%s", entry.downloadUrl, entry.cacheKey)
            AmbientResourceHttp.downloadGlyphOrExclude(context, entry, dataSourceId)
        }
        // The recheck covers every entry, so with 3 missing and 1 still uncached after its
        // download, this throws.
        if (!areGlyphsReady(context, dataSourceId)) {
            throw IllegalStateException("STYLE_NOT_CACHED: glyph download incomplete ds=$dataSourceId")
        }
    }

    private const val TAG = "RegionalOfflineRelease"
}
