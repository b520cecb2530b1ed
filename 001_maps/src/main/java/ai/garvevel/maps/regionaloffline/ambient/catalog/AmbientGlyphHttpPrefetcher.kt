/*
 * Decides whether every glyph entry listed by AmbientResourceCatalog for a data source is in the
 * ambient cache, and downloads the missing ones over HTTP. The readiness check needs glyphs
 * configured, style entries cached and a non-empty entry list, then tests each cache key either
 * through one shared read session or through AmbientStyleCache directly. ensureGlyphsReady needs
 * the styles cached first, downloads the missing entries one after another while reporting
 * progress, and finally runs the readiness check again on a freshly read entry list.
 */
package ai.garvevel.maps.regionaloffline.ambient.catalog

import ai.garvevel.maps.regionaloffline.ambient.cache.AmbientDbReadSession
import ai.garvevel.maps.regionaloffline.ambient.cache.AmbientStyleCache
import ai.garvevel.maps.regionaloffline.ambient.seeder.AmbientResourceHttp

import android.content.Context

import timber.log.Timber

/**
 * Prefetches the catalog's glyph resources over HTTP into the ambient cache.
 */
object AmbientGlyphHttpPrefetcher {

    private const val TAG = "AmbientCacheSeeder"

    fun areGlyphsReady(context: Context, dataSourceId: Int): Boolean {
        if (!AmbientResourceCatalog.glyphsConfigured(dataSourceId)) return false
        // One read session serves every key check and `use` closes it after the return; if open
        // yields null, each key is checked through AmbientStyleCache instead.
        AmbientDbReadSession.open(context)?.use { session ->
            return areGlyphsReady(context, dataSourceId, session)
        }
        return areGlyphsReady(context, dataSourceId, null)
    }

    fun areGlyphsReady(
        context: Context,
        dataSourceId: Int,
        session: AmbientDbReadSession?,
    ): Boolean {
        if (!AmbientResourceCatalog.glyphsConfigured(dataSourceId)) return false
        if (!AmbientResourceCatalog.hasCachedStyleEntries(context, dataSourceId)) return false
        val entries = AmbientResourceCatalog.glyphPrefetchEntries(context, dataSourceId)
        if (entries.isEmpty()) return false
        // `all` stops at the first uncached key, so one missing glyph makes the whole set not
        // ready.
        return entries.all { entry ->
            if (session != null) {
                session.isResourceCached(entry.cacheKey)
            } else {
                AmbientStyleCache.isResourceCached(context, entry.cacheKey)
            }
        }
    }

    /**
     * Download missing glyph blobs via plain HTTP.
     *
     * - 404 → logged and skipped
     * - other failures → fail the batch
     */
    suspend fun ensureGlyphsReady(
        context: Context,
        dataSourceId: Int,
        onProgress: ((done: Int, total: Int, currentLabel: String) -> Unit)? = null,
    ): Result<Unit> {
        if (areGlyphsReady(context, dataSourceId)) {
            return Result.success(Unit)
        }
        // The styles must already be cached before glyphs can be prefetched; this is reported as a
        // failed Result rather than thrown.
        if (!AmbientResourceCatalog.hasCachedStyleEntries(context, dataSourceId)) {
            return Result.failure(
                IllegalStateException("Bright/Dark styles not cached before glyph prefetch ds=$dataSourceId"),
            )
        }

        val entries = AmbientResourceCatalog.glyphPrefetchEntries(context, dataSourceId)
        if (entries.isEmpty()) {
            return Result.failure(
                IllegalStateException("Glyph catalog empty after style prefetch ds=$dataSourceId"),
            )
        }

        val missing = entries.filterNot { entry ->
            AmbientStyleCache.isResourceCached(context, entry.cacheKey)
        }
        if (missing.isEmpty()) return Result.success(Unit)

        Timber.tag(TAG).i(
            "glyph prefetch ds=%d missing=%d total=%d",
            dataSourceId,
            missing.size,
            entries.size,
        )

        // Progress starts at the count already cached: with 5 entries and 2 cached, done starts at
        // 2 and the three downloads report 3/5, 4/5 and 5/5.
        var done = entries.size - missing.size
        val total = entries.size
        val hardFailures = mutableListOf<AmbientResourceCatalog.AmbientResourceEntry>()
        for (entry in missing) {
            when (AmbientResourceHttp.downloadEntry(context, entry, dataSourceId = dataSourceId)) {
                AmbientResourceHttp.DownloadOutcome.STORED -> Unit
                AmbientResourceHttp.DownloadOutcome.EXCLUDED_404 -> {
                    Timber.tag(TAG).w("glyph excluded 404 label=%s", entry.label)
                }
                AmbientResourceHttp.DownloadOutcome.FAILED -> {
                    hardFailures.add(entry)
                }
            }
            // done advances for every outcome, including 404 and hard failures, so progress
            // reaches total even when downloads fail; coerceAtMost keeps the reported value from
            // going past total.
            done++
            onProgress?.invoke(done.coerceAtMost(total), total, entry.label)
        }

        // The loop tries every missing entry before this point, so one failure does not stop later
        // downloads; the message names at most three failed labels.
        if (hardFailures.isNotEmpty()) {
            val sample = hardFailures.take(3).joinToString { it.label }
            return Result.failure(
                IllegalStateException(
                    "Glyph prefetch failed ds=$dataSourceId count=${hardFailures.size} sample=[$sample]",
                ),
            )
        }

        // Success needs this second full check, so an entry skipped on 404 still blocks success if
        // glyphPrefetchEntries lists it again.
        if (!areGlyphsReady(context, dataSourceId)) {
            return Result.failure(
                IllegalStateException("Glyphs still missing after HTTP prefetch ds=$dataSourceId"),
            )
        }
        return Result.success(Unit)
    }
}
