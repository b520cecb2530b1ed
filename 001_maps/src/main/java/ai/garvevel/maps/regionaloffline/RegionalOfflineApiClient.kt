/*
 * Talks to the regional maps server. URL builders join the configured base URL, a data source id
 * and a path. get fetches small metadata documents as text, and downloadToFile streams package
 * files to disk. downloadRegionalPackage adds a catalog size check on top of downloadToFile. All
 * calls share one lazily built OkHttp client, and a download can be paused between reads through
 * shouldAbort, which surfaces as DownloadPausedException.
 */
package ai.garvevel.maps.regionaloffline

import ai.garvevel.maps.http.PreferIpv4Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import timber.log.Timber
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Fetches region metadata and downloads package files from
 * [RegionalOfflineConfig.mapsBaseUrl] + "/" + data source id.
 */
class RegionalOfflineApiClient(
    private val config: RegionalOfflineConfig,
) {
    private val tag = "RegionalOfflineApiClient"

    /**
     * Built on first use and reused by every request; the 120 second read timeout bounds each wait
     * for data, not the whole transfer.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .dns(PreferIpv4Dns)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Trailing slashes are trimmed, so a base ending in "maps/" with id 3 yields "maps/3" and
     * never a double slash.
     */
    private fun mapsBase(dataSourceId: Int = config.dataSourceId): String =
        config.mapsBaseUrl.trimEnd('/') + "/" + dataSourceId

    fun regionsListUrl(dataSourceId: Int = config.dataSourceId): String =
        "${mapsBase(dataSourceId)}/basic/regions.gz"

    fun regionDetailUrl(regionId: Int, dataSourceId: Int = config.dataSourceId): String =
        "${mapsBase(dataSourceId)}/basic/regions/$regionId.gz"

    /**
     * Unlike the metadata URLs, the data source id has no default here and must be passed.
     */
    fun packageUrl(tarName: String, dataSourceId: Int): String =
        "${mapsBase(dataSourceId)}/package/$tarName"

    /**
     * HTTP errors, I/O failures and gunzip errors all become a failed Result, logged once by
     * onFailure; a missing body reads as an empty string. Gzip is detected from the bytes
     * themselves, so compressed and plain responses both return text.
     */
    fun get(url: String): Result<String> = runCatching {
        val req = Request.Builder().url(url).get().build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) error("HTTP ${resp.code} ${resp.message}")
            val bytes = resp.body?.bytes() ?: ByteArray(0)
            if (RegionalOfflineGzip.isGzip(bytes)) {
                val json = RegionalOfflineGzip.gunzipToString(bytes)
                Timber.tag(tag).d("GET ok (gzip) url=%s raw=%d json=%d", url, bytes.size, json.length)
                json
            } else {
                val json = String(bytes, Charsets.UTF_8)
                Timber.tag(tag).d("GET ok url=%s bytes=%d", url, json.length)
                json
            }
        }
    }.onFailure { e -> Timber.tag(tag).w(e, "GET failed url=%s", url) }

    data class DownloadResult(
        val bytesWritten: Long,
        val contentLength: Long,
    ) {
        /**
         * Prefers the server's Content-Length, then a positive catalog size, then the bytes
         * actually written; for example contentLength -1, catalog 5000 and 4990 written gives
         * 5000.
         */
        fun expectedSize(catalogSize: Long): Long =
            when {
                contentLength >= 0 -> contentLength
                catalogSize > 0 -> catalogSize
                else -> bytesWritten
            }
    }

    /**
     * Downloads to [out]. Verifies Content-Length when present.
     * Does not enforce catalog size.
     */
    fun downloadToFile(
        url: String,
        out: File,
        onProgress: (downloaded: Long, total: Long) -> Unit,
        shouldAbort: () -> Boolean,
        /** Requests identity encoding so the written bytes match Content-Length. */
        rawBytes: Boolean = false,
    ): DownloadResult {
        val builder = Request.Builder().url(url).get()
        if (rawBytes) {
            builder.header("Accept-Encoding", "identity")
        }
        val req = builder.build()
        // The call is kept so an abort can cancel it and the catch blocks can check isCanceled.
        val call = client.newCall(req)
        try {
            call.execute().use { resp ->
                if (!resp.isSuccessful) error("HTTP ${resp.code} ${resp.message} for $url")
                val body = resp.body ?: error("empty body")
                // -1 when the server sent no length.
                val contentLength = body.contentLength()
                var read = 0L
                var lastProgress = 0L
                // The file is opened fresh and truncated, so each attempt starts again from byte
                // zero.
                out.parentFile?.mkdirs()
                body.byteStream().use { input ->
                    out.outputStream().use { fos ->
                        val buf = ByteArray(32 * 1024)
                        while (true) {
                            // Abort is polled before every read, so a pause takes effect within
                            // one 32 KiB buffer.
                            if (shouldAbort()) {
                                call.cancel()
                                throw DownloadPausedException()
                            }
                            val n = input.read(buf)
                            if (n <= 0) break
                            fos.write(buf, 0, n)
                            read += n
                            // Progress reports are at least 256 KiB apart, plus one when
                            // Content-Length is reached. Without a known length, the final partial
                            // stretch after the last report is not reported.
                            if (read - lastProgress >= 256 * 1024 || (contentLength >= 0 && read >= contentLength)) {
                                lastProgress = read
                                onProgress(read, contentLength)
                            }
                        }
                    }
                }
                // Checked again after the stream ends, so an abort raised during the last read
                // still reports as a pause.
                if (shouldAbort()) throw DownloadPausedException()
                if (contentLength >= 0 && read != contentLength) {
                    // A short body caused by cancellation counts as a pause; otherwise the
                    // mismatch is a real failure.
                    if (call.isCanceled() || shouldAbort()) throw DownloadPausedException()
                    error("incomplete download: read $read != content-length $contentLength for $url")
                }
                return DownloadResult(bytesWritten = read, contentLength = contentLength)
            }
        } catch (e: DownloadPausedException) {
            throw e
        } catch (e: Exception) {
            // Cancelling mid-read makes the read fail with an exception; for a canceled call that
            // becomes a pause instead.
            if (call.isCanceled()) throw DownloadPausedException()
            throw e
        }
    }

    /**
     * Forces identity encoding so Content-Length describes the stored bytes, then compares the
     * file's size with expectedSize; a mismatch is only logged and the result is returned
     * unchanged.
     */
    fun downloadRegionalPackage(
        url: String,
        out: File,
        catalogGzSize: Long,
        onProgress: (downloaded: Long, total: Long) -> Unit,
        shouldAbort: () -> Boolean,
    ): DownloadResult {
        val result = downloadToFile(url, out, onProgress, shouldAbort, rawBytes = true)
        val expected = result.expectedSize(catalogGzSize)
        val onDisk = out.length()
        // Only checked when the catalog gives a size; for example catalog 1000, no Content-Length
        // and 990 bytes on disk gives expected 1000 and a warning.
        if (catalogGzSize > 0 && onDisk != expected) {
            Timber.tag(tag).w(
                "package size mismatch url=%s actual=%d expected=%d (continuing if payload valid)",
                url,
                onDisk,
                expected,
            )
        }
        return result
    }
}
