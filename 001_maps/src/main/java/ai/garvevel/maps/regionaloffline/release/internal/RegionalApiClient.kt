/*
 * Builds catalog, region-detail and package URLs from the configured base URL and a numeric data
 * source, and fetches them through one lazily built OkHttp client. get reads a small response into
 * a string, decoding gzip when the bytes are gzip, and returns failures inside a Result.
 * downloadToFile streams a body to disk in 32 KB chunks, reports progress and polls an abort
 * callback; a cancelled call becomes DownloadPausedException instead of an error.
 * downloadRegionalPackage calls downloadToFile with identity encoding and only logs, never throws,
 * when the file length differs from the expected size.
 */
package ai.garvevel.maps.regionaloffline.release.internal

import ai.garvevel.maps.http.PreferIpv4Dns
import ai.garvevel.maps.regionaloffline.release.client.RegionalOfflineConfig
import okhttp3.OkHttpClient
import okhttp3.Request
import timber.log.Timber
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

/**
 * HTTP for catalog and package downloads (`dataSource` 数值编码，默认取 [TileServerDataSource.dataSourceId])：
 *
 * - `GET {mapsBaseUrl}/{dataSource}/basic/regions.gz` — 全量地区目录（gzip）。
 * - `GET {mapsBaseUrl}/{dataSource}/basic/regions/{regionId}.gz` — 单个地区详情（gzip）。
 * - `GET {mapsBaseUrl}/{dataSource}/package/{tarName}` — 地区包 `.tar.gz`。
 *
 * `regionId` 为接口整数。
 */
class RegionalApiClient(private val config: RegionalOfflineConfig) {

    private val tag = "RegionalApiClient"

    /**
     * Built on first use and shared by every request; the 120-second read and write timeouts leave
     * room for slow, large package transfers.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .dns(PreferIpv4Dns.INSTANCE)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Trailing slashes are stripped first, so a base ending in one or more '/' plus source 3
     * yields the base followed by a single "/3".
     */
    private fun mapsBase(dataSourceId: Int = TileServerDataSource.dataSourceId): String =
        config.mapsBaseUrl.trimEnd('/') + "/" + dataSourceId

    fun regionsListUrl(dataSourceId: Int = TileServerDataSource.dataSourceId): String =
        "${mapsBase(dataSourceId)}/basic/regions.gz"

    fun regionDetailUrl(regionId: Int, dataSourceId: Int = TileServerDataSource.dataSourceId): String =
        "${mapsBase(dataSourceId)}/basic/regions/$regionId.gz"

    fun packageUrl(tarName: String, dataSourceId: Int): String =
        "${mapsBase(dataSourceId)}/package/$tarName"

    /**
     * 下载目录或地区详情：仅 `*.gz`，先 GZIP 解码；非 GZIP 响应按 UTF-8 原文返回（异常兼容）。
     */
    fun get(url: String): Result<String> = runCatching {
        client.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
            if (!resp.isSuccessful) {
                // Thrown inside runCatching, so a non-2xx status becomes a failed Result that
                // onFailure logs.
                throw IllegalStateException("HTTP ${resp.code} ${resp.message}")
            }
            // A missing body is treated as zero bytes rather than as an error.
            val bytes = resp.body?.bytes() ?: ByteArray(0)
            when {
                // Decoding is chosen by GzipUtil.isGzip on the downloaded bytes, not by the URL
                // suffix or response headers.
                GzipUtil.isGzip(bytes) -> GzipUtil.gunzipToString(bytes).also {
                    Timber.tag(tag).d("GET ok (gzip) url=%s raw=%d json=%d", url, bytes.size, it.length)
                }
                else -> String(bytes, Charsets.UTF_8).also {
                    Timber.tag(tag).d("GET ok url=%s bytes=%d", url, it.length)
                }
            }
        }
    }.onFailure { Timber.tag(tag).w(it, "GET failed url=%s", url) }

    /**
     * 下载大文件到 [out]。
     * @param rawBytes 为 true 时请求 `Accept-Encoding: identity`。
     * @return 实际写入字节数与服务端声明的 Content-Length（若有）。
     */
    fun downloadToFile(
        url: String,
        out: File,
        onProgress: (downloaded: Long, total: Long) -> Unit,
        shouldAbort: () -> Boolean,
        rawBytes: Boolean = false,
    ): DownloadResult {
        val builder = Request.Builder().url(url).get()
        if (rawBytes) {
            // Sending this header explicitly stops OkHttp from transparently gunzipping, so the
            // file holds the stored .tar.gz bytes and Content-Length counts those same bytes.
            builder.header("Accept-Encoding", "identity")
        }
        val call = client.newCall(builder.build())
        try {
            call.execute().use { resp ->
                if (!resp.isSuccessful) {
                    throw IllegalStateException("HTTP ${resp.code} ${resp.message} for $url")
                }
                val body = resp.body ?: throw IllegalStateException("empty body")
                // This is -1 when the server sends no Content-Length, which skips the end-of-body
                // progress trigger and the completeness check below.
                val len = body.contentLength()
                var read = 0L
                var lastProgressAt = 0L
                // FileOutputStream truncates an existing file, so a resumed download starts again
                // from byte zero.
                out.parentFile?.mkdirs()
                body.byteStream().use { ins ->
                    FileOutputStream(out).use { fos ->
                        val buf = ByteArray(32 * 1024)
                        while (true) {
                            // Checked before each read, so an abort takes effect within one chunk.
                            if (shouldAbort()) {
                                call.cancel()
                                throw DownloadPausedException()
                            }
                            val n = ins.read(buf)
                            if (n <= 0) break
                            fos.write(buf, 0, n)
                            read += n
                            // Progress fires every 256 KB and once when read reaches len; for 600
                            // KB of 600 KB it fires at 256, 512 and 600 KB.
                            if ((read - lastProgressAt) >= (256 * 1024) || (len >= 0 && read >= len)) {
                                lastProgressAt = read
                                onProgress(read, len)
                            }
                        }
                    }
                }
                // An abort that arrives after the last chunk still counts as a pause, and the
                // finished file is not reported.
                if (shouldAbort()) {
                    throw DownloadPausedException()
                }
                // A byte count that differs from Content-Length fails unless a cancel or abort
                // explains it.
                if (len >= 0 && read != len) {
                    if (call.isCanceled() || shouldAbort()) {
                        throw DownloadPausedException()
                    }
                    throw IllegalStateException(
                        "incomplete download: read $read != content-length $len for $url",
                    )
                }
                return DownloadResult(
                    bytesWritten = read,
                    contentLength = len,
                )
            }
        } catch (e: DownloadPausedException) {
            // Caught first so it passes through unchanged instead of reaching the generic branch.
            throw e
        } catch (e: Exception) {
            // An exception after the call was cancelled is reported as a pause rather than as an
            // error.
            if (call.isCanceled()) {
                throw DownloadPausedException()
            }
            throw e
        }
    }

    data class DownloadResult(
        val bytesWritten: Long,
        val contentLength: Long,
    ) {
        /** 期望文件大小（优先 Content-Length，其次 catalog 大小，最后为已写入字节数）。 */
        fun expectedSize(catalogSize: Long): Long = when {
            // With contentLength -1 and catalogSize 5000 the result is 5000; when both are unknown
            // it falls back to bytesWritten.
            contentLength >= 0 -> contentLength
            catalogSize > 0 -> catalogSize
            else -> bytesWritten
        }
    }

    /**
     * 下载 region `.tar.gz` 地区包。
     * @param catalogGzSize 目录中的包大小，Content-Length 缺失时作为期望值；大于 0 时才校验实际大小。
     */
    fun downloadRegionalPackage(
        url: String,
        out: File,
        catalogGzSize: Long,
        onProgress: (downloaded: Long, total: Long) -> Unit,
        shouldAbort: () -> Boolean,
    ): DownloadResult {
        val result = downloadToFile(
            url = url,
            out = out,
            onProgress = onProgress,
            shouldAbort = shouldAbort,
            rawBytes = true,
        )
        val expected = result.expectedSize(catalogGzSize)
        val actual = out.length()
        // A mismatch is only logged and the result is still returned, leaving payload validation
        // to the caller.
        if (catalogGzSize > 0 && actual != expected) {
            Timber.tag(tag).w(
                "package size mismatch url=%s actual=%d expected=%d (continuing if payload valid)",
                url, actual, expected,
            )
        }
        return result
    }
}
