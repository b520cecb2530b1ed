/*
 * Downloads one catalog resource over HTTP and saves it in the ambient cache, reporting STORED,
 * EXCLUDED_404 or FAILED. downloadEntry skips resources that are already cached, then calls
 * fetchAndStore up to the retry policy's attempt count, waiting between attempts. fetchAndStore
 * does the blocking request on the IO dispatcher, records a 404 as a glyph exclusion, and writes
 * any body through AmbientResourceWriter. One lazily built OkHttpClient serves every call.
 */
package ai.garvevel.maps.regionaloffline.ambient.seeder

import ai.garvevel.maps.http.PreferIpv4Dns
import ai.garvevel.maps.regionaloffline.ambient.cache.AmbientResourceWriter
import ai.garvevel.maps.regionaloffline.ambient.cache.AmbientStyleCache
import ai.garvevel.maps.regionaloffline.ambient.catalog.AmbientGlyphPrefetchExclusions
import ai.garvevel.maps.regionaloffline.ambient.catalog.AmbientResourceCatalog
import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import timber.log.Timber
import java.util.concurrent.TimeUnit

/**
 * HTTP download of ambient resources and writing them into the ambient cache.
 */
internal object AmbientResourceHttp {

    private const val TAG = "AmbientCacheSeeder"

    enum class DownloadOutcome {
        STORED,
        EXCLUDED_404,
        FAILED,
    }

    /**
     * Built on first use, with 20 s connect and 120 s read timeouts.
     */
    private val httpClient by lazy {
        OkHttpClient.Builder()
            .dns(PreferIpv4Dns)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build()
    }

    suspend fun downloadEntry(
        context: Context,
        entry: AmbientResourceCatalog.AmbientResourceEntry,
        dataSourceId: Int?,
        retryPolicy: AmbientSeederRetryPolicy = AmbientSeederRetryPolicy.DEFAULT,
    ): DownloadOutcome {
        // A resource already in the cache counts as stored, so no request is made.
        if (AmbientStyleCache.isResourceCached(context, entry.cacheKey)) {
            return DownloadOutcome.STORED
        }
        val url = entry.downloadUrl
        // A blank URL fails at once, with no attempt and no log line.
        if (url.isBlank()) return DownloadOutcome.FAILED

        var lastError: Exception? = null
        // Attempt 0 runs without waiting; with maxAttempts 3, delays come only before attempts 1
        // and 2.
        repeat(retryPolicy.maxAttempts) { attempt ->
            if (attempt > 0) {
                delay(retryPolicy.delayForAttempt(attempt))
            }
            // Thrown errors, such as non-2xx codes or an empty body, become a failed attempt that
            // is retried.
            val result = runCatching { fetchAndStore(context, entry, dataSourceId, url) }
            when (val outcome = result.getOrNull()) {
                DownloadOutcome.STORED,
                DownloadOutcome.EXCLUDED_404 -> return outcome
                else -> lastError = result.exceptionOrNull() as? Exception
            }
        }
        Timber.tag(TAG).w(lastError, "download failed label=%s", entry.label)
        return DownloadOutcome.FAILED
    }

    private suspend fun fetchAndStore(
        context: Context,
        entry: AmbientResourceCatalog.AmbientResourceEntry,
        dataSourceId: Int?,
        url: String,
    ): DownloadOutcome {
        val bytes = withContext(Dispatchers.IO) {
            val request = Request.Builder().url(url).get().build()
            httpClient.newCall(request).execute().use { response ->
                if (response.code == 404) {
                    if (dataSourceId != null) {
                        AmbientGlyphPrefetchExclusions.addExcluded(
                            context,
                            dataSourceId,
                            entry.cacheKey,
                        )
                    }
                    // Null tells the caller a 404 happened; it maps to EXCLUDED_404, which
                    // downloadEntry returns without retrying.
                    return@withContext null
                }
                // Throwing here makes downloadEntry count the attempt as failed and retry it.
                if (response.code !in 200..299) {
                    throw IllegalStateException("HTTP ${response.code} label=${entry.label}")
                }
                response.body?.bytes()
                    ?: throw IllegalStateException("empty body label=${entry.label}")
            }
        } ?: return DownloadOutcome.EXCLUDED_404

        AmbientResourceWriter.putResource(
            context,
            entry.cacheKey,
            bytes,
        )

        // Poll briefly until the written resource shows up in the cache.
        repeat(5) { attempt ->
            if (AmbientStyleCache.isResourceCached(context, entry.cacheKey)) {
                return DownloadOutcome.STORED
            }
            // Waits 50, 100, 150 and 200 ms, at most 500 ms in all; skips the wait after the last
            // check.
            if (attempt < 4) {
                delay(50L * (attempt + 1))
            }
        }
        // Reports STORED even if the cache never shows the resource.
        return DownloadOutcome.STORED
    }
}
