/*
 * Builds catalog, region-detail and package URLs under the configured maps base URL and a data
 * source id. It fetches them over one lazily built OkHttp client that resolves through
 * PreferIpv4Dns. Text requests go through get, which returns a Result and gunzips bodies that
 * GzipUtil.isGzip recognises. Package files go through downloadToFile, which streams to disk in 32
 * KB chunks and checks shouldAbort before every read. An abort, or a failure on a cancelled call,
 * becomes DownloadPausedException. downloadRegionalPackage adds raw-byte transfer and a logged
 * size check on top of downloadToFile.
 */
package ai.garvevel.maps.regionaloffline.release_v2.internal

import ai.garvevel.maps.http.PreferIpv4Dns
import ai.garvevel.maps.regionaloffline.release_v2.client.RegionalOfflineConfig
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import timber.log.Timber

internal class RegionalApiClient(private val config: RegionalOfflineConfig) {

    private val tag = "RegionalApiClient"

    /**
     * Built on first use and shared by every request from this instance. Connects fail after 15 s,
     * while the 120 s read and write timeouts leave room for large package transfers.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .dns(PreferIpv4Dns)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()
    }

    /** Maps host for basic + package: `{mapsBaseUrl}/{dataSourceId}`. */
    private fun mapsBase(dataSourceId: Int = TileServerDataSource.dataSourceId): String =
        "${config.mapsBaseUrl.trimEnd('/')}/$dataSourceId"

    /** Regional catalog URL for a data source id. */
    fun regionsListUrl(dataSourceId: Int = TileServerDataSource.dataSourceId): String =
        "${mapsBase(dataSourceId)}/basic/regions.gz"

    /** Region detail JSON under basic path. */
    fun regionDetailUrl(
        regionId: Int,
        dataSourceId: Int = TileServerDataSource.dataSourceId
    ): String =
        "${mapsBase(dataSourceId)}/basic/regions/$regionId.gz"

    /** Regional package path. */
    fun packageUrl(tarName: String, dataSourceId: Int): String =
        "${mapsBase(dataSourceId)}/package/$tarName"

    /**
     * Non-2xx status and any thrown exception are captured in the Result and logged, not thrown. A
     * missing body is handled as zero bytes.
     */
    fun get(url: String): Result<String> = runCatching {
        client.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
            if (!resp.isSuccessful) {
                error("HTTP ${resp.code} ${resp.message}")
            }
            val bytes = resp.body?.bytes() ?: ByteArray(0)
            if (GzipUtil.isGzip(bytes)) {
                GzipUtil.gunzipToString(bytes).also {
                    Timber.tag(tag).d("GET ok (gzip) url=%s raw=%d json=%d", url, bytes.size, it.length)
                }
            } else {
                String(bytes, Charsets.UTF_8).also {
                    Timber.tag(tag).d("GET ok url=%s bytes=%d", url, it.length)
                }
            }
        }
    }.onFailure { Timber.tag(tag).w(it, "GET failed url=%s", url) }

    /**
     * contentLength is whatever OkHttp reported for the body, which is -1 when the size is
     * unknown.
     */
    data class DownloadResult(
        val bytesWritten: Long,
        val contentLength: Long
    ) {
        /**
         * Picks the size to compare against: a known server length first, then a positive catalog
         * size, then what was written. For example, contentLength -1 with catalogSize 5000 gives
         * 5000, and if both are unknown it gives bytesWritten.
         */
        fun expectedSize(catalogSize: Long): Long = when {
            contentLength >= 0 -> contentLength
            catalogSize > 0 -> catalogSize
            else -> bytesWritten
        }
    }

    /**
     * Streams the response body to [out], reporting progress and stopping when [shouldAbort] returns true.
     *
     * @param rawBytes When true, sends Accept-Encoding: identity.
     */
    fun downloadToFile(
        url: String,
        out: File,
        onProgress: (bytesRead: Long, total: Long) -> Unit,
        shouldAbort: () -> Boolean,
        rawBytes: Boolean = false
    ): DownloadResult {
        val builder = Request.Builder().url(url).get()
        if (rawBytes) {
            // Ask for the raw bytes so the body is not transparently decompressed.
            builder.header("Accept-Encoding", "identity")
        }
        val call = client.newCall(builder.build())
        try {
            call.execute().use { resp ->
                if (!resp.isSuccessful) {
                    error("HTTP ${resp.code} ${resp.message} for $url")
                }
                val body = resp.body ?: error("empty body")
                // This is -1 when the length is unknown. The progress and completeness checks
                // below use it only when it is non-negative.
                val len = body.contentLength()
                var read = 0L
                var lastProgressAt = 0L
                // Missing parent directories are created. outputStream() then replaces any earlier
                // content of the file.
                out.parentFile?.mkdirs()
                body.byteStream().use { ins ->
                    out.outputStream().use { fos ->
                        val buf = ByteArray(32 * 1024)
                        while (true) {
                            // Checked before each read, so a pause takes effect within one buffer
                            // of 32 KB.
                            if (shouldAbort()) {
                                call.cancel()
                                throw DownloadPausedException()
                            }
                            val n = ins.read(buf)
                            // read returns -1 at end of stream, which ends the loop.
                            if (n <= 0) break
                            fos.write(buf, 0, n)
                            read += n
                            // Progress is reported about once per 256 KB, plus once when a known
                            // length is reached. With len 600 KB and full reads, callbacks come at
                            // 256, 512 and 600 KB.
                            if (read - lastProgressAt >= 256 * 1024 || (len >= 0 && read >= len)) {
                                lastProgressAt = read
                                onProgress(read, len)
                            }
                        }
                    }
                }
                // An abort requested after the last read still counts as a pause, so no result is
                // returned for a stopped download.
                if (shouldAbort()) throw DownloadPausedException()
                // A body shorter or longer than the known length is a pause if the call was
                // cancelled or an abort is now requested, and an error otherwise.
                if (len >= 0 && read != len) {
                    if (call.isCanceled() || shouldAbort()) {
                        throw DownloadPausedException()
                    }
                    error("incomplete download: read $read != content-length $len for $url")
                }
                return DownloadResult(read, len)
            }
        } catch (e: DownloadPausedException) {
            throw e
        } catch (e: Exception) {
            // Any exception from a call that has been cancelled is reported as a pause rather than
            // a failure.
            if (call.isCanceled()) {
                throw DownloadPausedException()
            }
            throw e
        }
    }

    /**
     * Downloads a regional package as raw bytes. A size mismatch against [catalogGzSize]
     * is only logged, not treated as a failure.
     */
    fun downloadRegionalPackage(
        url: String,
        out: File,
        catalogGzSize: Long,
        onProgress: (Long, Long) -> Unit,
        shouldAbort: () -> Boolean
    ): DownloadResult {
        // rawBytes keeps the package bytes as the server sends them, so the written size can be
        // compared with the catalog's compressed size.
        val result = downloadToFile(
            url = url,
            out = out,
            onProgress = onProgress,
            shouldAbort = shouldAbort,
            rawBytes = true
        )
        val expected = result.expectedSize(catalogGzSize)
        val actual = out.length()
        // The warning fires only when a positive catalog size was given. The result is returned
        // either way, so any payload check is left to the caller.
        if (catalogGzSize > 0 && actual != expected) {
            Timber.tag(tag).w(
                "package size mismatch url=%s actual=%d expected=%d (continuing if payload valid)",
                url, actual, expected
            )
        }
        return result
    }
}
