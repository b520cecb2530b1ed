/*
 * Fetches a cacheable resource over HTTP, writes it into the offline manager's store, and reports
 * whether it was stored or dropped because the server answered 404. downloadAndStore calls
 * downloadGlyphOrExclude with no data source id, so for it a 404 becomes an exception. The core
 * method skips the network when the entry is already cached, downloads on the IO dispatcher, then
 * writes and logs on the main dispatcher, and finally polls the cache for a short time. Every
 * download shares one client, built lazily on first use.
 */
package ai.garvevel.maps.regionaloffline.release.resources

import ai.garvevel.maps.Garvevel
import ai.garvevel.maps.http.PreferIpv4Dns
import ai.garvevel.maps.offline.OfflineAmbientAuditLog
import ai.garvevel.maps.offline.OfflineAmbientStyleCache
import ai.garvevel.maps.offline.OfflineManager

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import java.util.concurrent.TimeUnit

/** Downloads offline resources such as glyphs and stores them in the offline cache. */
object AmbientResourceHttp {

    private const val TAG = "RegionalOfflineRelease"

    enum class GlyphDownloadOutcome {
        STORED,
        /** The resource URL returned 404; it is recorded as excluded from future prefetch. */
        EXCLUDED_404,
    }

    /**
     * The 20-second connect and 120-second read timeouts apply to every request, since all
     * downloads go through this one instance.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .dns(PreferIpv4Dns.INSTANCE)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build()
    }

    /**
     * With a null data source id, a 404 is not recorded as an exclusion, so this wrapper throws
     * instead of returning that outcome.
     */
    suspend fun downloadAndStore(context: Context, entry: PreviewResourceCatalog.PreviewResourceEntry) {
        when (downloadGlyphOrExclude(context, entry, dataSourceId = null)) {
            GlyphDownloadOutcome.STORED -> Unit
            GlyphDownloadOutcome.EXCLUDED_404 -> throw IllegalStateException(
                "glyph download excluded unexpectedly label=${entry.label}",
            )
        }
    }

    /**
     * Downloads a resource and stores it in the offline cache; on HTTP 404 returns
     * [GlyphDownloadOutcome.EXCLUDED_404] without throwing.
     */
    suspend fun downloadGlyphOrExclude(
        context: Context,
        entry: PreviewResourceCatalog.PreviewResourceEntry,
        dataSourceId: Int?,
    ): GlyphDownloadOutcome {
        val url = entry.downloadUrl
        // A blank URL fails before the cache is checked, even when the entry is already cached.
        if (url.isBlank()) {
            throw IllegalStateException("resource download URL missing label=${entry.label}")
        }
        // An entry that is already cached returns STORED with no HTTP call, so repeated calls cost
        // little.
        if (AmbientStyleCache.isResourceCached(context, entry.cacheKey)) {
            return GlyphDownloadOutcome.STORED
        }
        val bytes = withContext(Dispatchers.IO) {
            // use closes the response on every branch, including the throwing ones.
            httpClient.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
                when {
                    // Returning null here becomes EXCLUDED_404 through the elvis after the block,
                    // and nothing is written to the store.
                    resp.code == 404 -> {
                        if (dataSourceId != null) {
                            PreviewGlyphPrefetchExclusions.addExcluded(context, dataSourceId, entry.cacheKey)
                            OfflineAmbientAuditLog.w(
                                "write glyphRelease excluded404 label=%s cacheKey=%s",
                                entry.label,
                                entry.cacheKey,
                            )
                        }
                        return@use null
                    }
                    // Any other non-success code, or a success with no body, throws, so partial
                    // results are never stored.
                    !resp.isSuccessful -> throw IllegalStateException(
                        "resource download failed label=${entry.label} code=${resp.code}",
                    )
                    else -> resp.body?.bytes() ?: throw IllegalStateException(
                        "resource download empty body label=${entry.label}",
                    )
                }
            }
        } ?: return GlyphDownloadOutcome.EXCLUDED_404
        withContext(Dispatchers.Main) {
            // Makes sure a Garvevel instance exists before the offline manager is obtained.
            if (!Garvevel.hasInstance()) {
                Garvevel.getInstance(context, null)
            }
            OfflineManager.getInstance(context)
                .putResourceWithUrl(entry.cacheKey, bytes, 0L, 0L, null, false)

            // The probe and the byte length only go into the audit line and do not affect the
            // returned outcome.
            val probeAfter = AmbientStyleCache.isResourceCached(context, entry.cacheKey)
            val dbBytes = OfflineAmbientStyleCache.resourceByteLength(context, entry.cacheKey)
            OfflineAmbientAuditLog.i(
                "write glyphRelease label=%s cacheKey=%s httpBytes=%d dbBytes=%d probeAfter=%s",
                entry.label,
                entry.cacheKey,
                bytes.size,
                dbBytes,
                probeAfter,
            )
        }

        // Re-check the cache up to five times, with a growing delay between checks.
        repeat(5) { attempt ->
            if (AmbientStyleCache.isResourceCached(context, entry.cacheKey)) {
                return GlyphDownloadOutcome.STORED
            }
            // The last attempt does not sleep, so the added wait is at most 50+100+150+200 = 500
            // ms.
            if (attempt < 4) {
                delay(50L * (attempt + 1))
            }
        }
        // STORED is returned even if the cache never reports the entry, so the polling can delay
        // the result but never fails it.
        return GlyphDownloadOutcome.STORED
    }

}
