/*
 * Downloads a remote bundle database and copies its resources into the local ambient resource
 * cache. importBundle fetches a JSON manifest, rejects a data source mismatch or a version
 * downgrade, downloads the bundle (gunzipping it when the URL ends in .gz), purges cached URLs for
 * that data source, then merges the bundle row by row and records the counts. Both network steps
 * make up to three attempts with growing delays, and an optional callback receives progress under
 * the stages manifest, bundle_download and merge. Every failure is thrown inside runCatching and
 * reaches the caller as a failed Result, usually carrying an AmbientImportException code.
 */
package ai.garvevel.maps.regionaloffline.ambient.bundle

import ai.garvevel.maps.http.PreferIpv4Dns
import ai.garvevel.maps.regionaloffline.ambient.cache.AmbientResourceWriter
import ai.garvevel.maps.regionaloffline.ambient.cache.AmbientStyleCache
import ai.garvevel.maps.regionaloffline.ambient.cache.EngineCompression

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

import timber.log.Timber

/**
 * import a bundle from URL and merge into the current Ambient DB.
 */
object AmbientResourceImporter {

    private const val TAG = "AmbientResourceImporter"

    /**
     * One lazily built client serves both the manifest and the bundle requests; the 180 second
     * read timeout leaves room for slow bundle bodies.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .dns(PreferIpv4Dns)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(180, TimeUnit.SECONDS)
            .build()
    }

    /**
     * errorCode carries a fixed string such as AMBIENT_BUNDLE_DOWNGRADE, so callers can branch on
     * the failure kind without parsing the message.
     */
    class AmbientImportException(
        val errorCode: String,
        message: String
    ) : Exception(message)

    /**
     * Auto import orchestration: manifest check → download → merge.
     */
    suspend fun importBundle(
        context: Context,
        config: AmbientBundleConfig,
        onProgress: ((AmbientImportProgress) -> Unit)? = null
    ): Result<AmbientImportResult> = withContext(Dispatchers.IO) {
        /**
         * Any exception thrown below, from the checks, the network, SQLite or the writer, ends the
         * import and is returned as Result.failure instead of propagating.
         */
        runCatching {
            val app = context.applicationContext
            val manifest = fetchManifest(config, onProgress)
            Timber.tag(TAG).i(
                "import manifest ds=%d version=%s seedStatus=%s",
                manifest.dataSourceId,
                manifest.bundleVersion,
                manifest.seedStatus,
            )
            if (manifest.dataSourceId != config.dataSourceId) {
                throw AmbientImportException(
                    "AMBIENT_BUNDLE_MISMATCH",
                    "Manifest dataSourceId=${manifest.dataSourceId} != config=${config.dataSourceId}",
                )
            }
            val localNumeric = AmbientBundleStore.readImportedNumeric(app, config.dataSourceId)
            // The locally recorded numeric version is checked against the manifest before any
            // bundle bytes are fetched, so a rejected bundle costs only the manifest request.
            if (AmbientBundleVersion.isDowngrade(localNumeric, manifest.bundleVersionNumeric)) {
                throw AmbientImportException(
                    "AMBIENT_BUNDLE_DOWNGRADE",
                    "Remote bundle ${manifest.bundleVersion} is older than imported",
                )
            }
            // SDK 自动导入：存在的 key 直接覆盖
            val mergePolicy = AmbientImportMergePolicy.FORCE_OVERWRITE_ALL
            val bundleFile = downloadBundle(app, config, onProgress)

            // 离线包覆盖前：清理 resources 中与该数据源对应的已缓存条目
            AmbientEngineDbSlice.purgeCompatibleCachedUrls(app, manifest.dataSourceId)

            // Merging comes last because it needs both the downloaded file and the manifest, whose
            // URL list drives which rows are copied.
            mergeBundleDb(app, bundleFile, manifest, mergePolicy, onProgress)
        }
    }

    /**
     * Makes up to three attempts and returns the first manifest that parses; if all three fail,
     * the last exception is rethrown.
     */
    private suspend fun fetchManifest(
        config: AmbientBundleConfig,
        onProgress: ((AmbientImportProgress) -> Unit)?
    ): AmbientBundleManifest {
        onProgress?.invoke(AmbientImportProgress("manifest", 0, 1))
        var lastError: Exception? = null
        repeat(3) { attempt ->
            if (attempt > 0) {
                // The wait before retry attempt 1 is 2000 shl 1 = 4000 ms, and before attempt 2 it
                // is 2000 shl 2 = 8000 ms.
                delay(2000L shl attempt)
            }
            val result = runCatching {
                val request = Request.Builder().url(config.manifestUrl).get().build()
                httpClient.newCall(request).execute().use { resp ->
                    if (resp.code !in 200..299) {
                        throw AmbientImportException(
                            "AMBIENT_MANIFEST_FETCH_FAILED",
                            "HTTP ${resp.code}"
                        )
                    }
                    // An empty body string gets past this check, but JSONObject then throws while
                    // parsing, so that attempt still fails and is retried.
                    val body = resp.body?.string()
                        ?: throw AmbientImportException("AMBIENT_MANIFEST_FETCH_FAILED", "empty manifest")
                    val json = JSONObject(body)
                    // Blank entries are dropped, and a missing urls array gives an empty list,
                    // which makes mergeBundleDb read the URL list from the bundle itself.
                    val urls = json.optJSONArray("urls")?.let { arr ->
                        (0 until arr.length()).mapNotNull { i -> arr.optString(i).takeIf { it.isNotBlank() } }
                    } ?: emptyList()
                    return@use AmbientBundleManifest.fromJson(json, urls)
                }
            }
            if (result.isSuccess) return result.getOrThrow()
            lastError = result.exceptionOrNull() as? Exception
        }
        throw lastError ?: AmbientImportException("AMBIENT_MANIFEST_FETCH_FAILED", "manifest fetch failed")
    }

    /**
     * Writes to fixed names derived from dataSourceId under cacheDir/ambient_import, so each
     * attempt and each later import reuses and overwrites the same paths.
     */
    private suspend fun downloadBundle(
        context: Context,
        config: AmbientBundleConfig,
        onProgress: ((AmbientImportProgress) -> Unit)?
    ): File {
        onProgress?.invoke(AmbientImportProgress("bundle_download", 0, 1))
        val outDir = File(context.cacheDir, "ambient_import").apply { mkdirs() }
        val outFile = File(outDir, "bundle-${config.dataSourceId}.db")
        val gzFile = File(outDir, "bundle-${config.dataSourceId}.db.gz")
        // Only the URL suffix decides gzip handling, compared case-insensitively; the response
        // headers are not consulted.
        val isGzip = config.bundleUrl.endsWith(".gz", ignoreCase = true)

        var lastError: Exception? = null
        repeat(3) { attempt ->
            if (attempt > 0) {
                delay(2000L shl attempt)
            }
            // Leftovers from an earlier attempt are removed first, so a partial file cannot pass
            // the size check below.
            outFile.delete()
            gzFile.delete()
            val result = runCatching {
                val request = Request.Builder()
                    .url(config.bundleUrl)
                    .get()
                // Avoid OkHttp transparent gzip on .db.gz. set "identity" on the .gz path
                if (isGzip) {
                    // When the request sets Accept-Encoding itself, OkHttp does not decode the
                    // body, so gzFile receives the raw gzip bytes that decompressGzipFile expects.
                    request.header("Accept-Encoding", "identity")
                }
                httpClient.newCall(request.build()).execute().use { resp ->
                    if (resp.code !in 200..299) {
                        throw AmbientImportException(
                            "AMBIENT_BUNDLE_FETCH_FAILED",
                            "HTTP ${resp.code}"
                        )
                    }
                    val body = resp.body
                        ?: throw AmbientImportException("AMBIENT_BUNDLE_FETCH_FAILED", "empty bundle")
                    if (isGzip) {
                        // Download stream to gz file, decompress to outFile
                        streamBodyToFile(body, gzFile)
                        decompressGzipFile(gzFile, outFile)
                        // After decompression only the .db file is kept.
                        gzFile.delete()
                    } else {
                        streamBodyToFile(body, outFile)
                    }
                    // A missing or zero-length result is treated as a failed attempt and retried
                    // like an HTTP error.
                    if (!outFile.isFile || outFile.length() <= 0L) {
                        throw AmbientImportException("AMBIENT_BUNDLE_FETCH_FAILED", "bundle file empty")
                    }
                    return@use outFile
                }
            }
            if (result.isSuccess) return result.getOrThrow()
            // A failed attempt clears both files before the next wait.
            outFile.delete()
            gzFile.delete()
            lastError = result.exceptionOrNull() as? Exception
        }
        throw lastError ?: AmbientImportException("AMBIENT_BUNDLE_FETCH_FAILED", "bundle fetch failed")
    }

    /**
     * Copies the body in 32 KiB chunks until read returns -1 at end of stream; the stream and the
     * file are closed even if the copy throws.
     */
    private fun streamBodyToFile(body: okhttp3.ResponseBody, out: File) {
        out.parentFile?.mkdirs()
        body.byteStream().use { ins ->
            FileOutputStream(out).use { fos ->
                val buf = ByteArray(32 * 1024)
                while (true) {
                    val n = ins.read(buf)
                    if (n <= 0) break
                    fos.write(buf, 0, n)
                }
            }
        }
    }

    /**
     * A truncated or corrupt gzip throws here, and downloadBundle counts that as a failed attempt.
     */
    private fun decompressGzipFile(gzFile: File, outFile: File) {
        gzFile.inputStream().use { raw ->
            java.util.zip.GZIPInputStream(raw).use { gz ->
                outFile.outputStream().use { out -> gz.copyTo(out) }
            }
        }
    }

    /**
     * Opens the bundle read-only and copies each URL's non-empty row into the local store through
     * AmbientResourceWriter, counting imported, skipped and overwritten URLs for the import
     * record.
     */
    private suspend fun mergeBundleDb(
        context: Context,
        bundleFile: File,
        manifest: AmbientBundleManifest,
        mergePolicy: AmbientImportMergePolicy,
        onProgress: ((AmbientImportProgress) -> Unit)?
    ): AmbientImportResult {
        if (!bundleFile.isFile) {
            throw AmbientImportException("AMBIENT_BUNDLE_FETCH_FAILED", "bundle file missing")
        }
        var imported = 0
        var skipped = 0
        var overwritten = 0
        SQLiteDatabase.openDatabase(bundleFile.path, null, SQLiteDatabase.OPEN_READONLY).use { side ->
            val urls = manifest.urls.ifEmpty {
                // Fallback: list URLs that have data in the bundle DB
                val list = mutableListOf<String>()
                // Used only when the manifest lists no URLs: every row with non-empty data in the
                // bundle is merged.
                side.rawQuery("SELECT url FROM resources WHERE length(data) > 0", null).use { c ->
                    while (c.moveToNext()) list.add(c.getString(0))
                }
                list
            }
            // Progress counts from 1; for example, the third of 40 URLs reports merge 3/40.
            urls.forEachIndexed { index, url ->
                onProgress?.invoke(AmbientImportProgress("merge", index + 1, urls.size))
                // The cache state is read before writing, so it decides whether a successful write
                // counts as overwritten or imported.
                val cached = AmbientStyleCache.isResourceCached(context, url)
                // Only FILL_MISSING skips URLs that are already cached; importBundle passes
                // FORCE_OVERWRITE_ALL, so nothing is skipped on that path.
                if (cached && mergePolicy == AmbientImportMergePolicy.FILL_MISSING) {
                    skipped++
                    return@forEachIndexed
                }
                // A listed URL with no row or with empty data in the bundle is passed over without
                // touching any counter.
                val row = side.rawQuery(
                    "SELECT data, compressed, modified, expires, etag, must_revalidate " +
                        "FROM resources WHERE url = ? AND length(data) > 0 LIMIT 1",
                    arrayOf(url)
                ).use { c ->
                    if (!c.moveToFirst()) return@use null
                    val blob = c.getBlob(0) ?: return@use null
                    Row(
                        data = blob,
                        compressed = c.getInt(1) != 0,
                        modified = c.getLong(2),
                        expires = if (c.isNull(3)) 0L else c.getLong(3),
                        etag = c.getString(4),
                        mustRevalidate = c.getInt(5) != 0
                    )
                } ?: return@forEachIndexed
                // Bundle rows may hold compressed data; the compressed flag decides whether it is
                // inflated before it is handed to the writer.
                val raw = EngineCompression.decompressIfNeeded(row.data, row.compressed)
                var putOk = false
                // putResource is called in two passes; a failed first pass is followed by a 100 ms
                // pause, and putOk ends true if either pass succeeded.
                repeat(2) { putAttempt ->
                    val putResult = runCatching {
                        AmbientResourceWriter.putResource(
                            context,
                            url,
                            raw,
                            row.modified,
                            row.expires,
                            row.etag,
                            row.mustRevalidate
                        )
                    }
                    if (putResult.isSuccess) {
                        putOk = true
                    } else if (putAttempt < 1) {
                        delay(100)
                    }
                }
                // One URL that cannot be written aborts the whole merge; rows written before it
                // stay in place and no import record is written.
                if (!putOk) {
                    throw AmbientImportException("AMBIENT_IMPORT_WRITE_FAILED", "failed to write url=$url")
                }
                if (cached) overwritten++ else imported++
            }
        }
        // The import record, with the policy and the three counts, is written only after every URL
        // has been processed.
        AmbientBundleStore.writeImportRecord(
            context,
            manifest.dataSourceId,
            manifest,
            mergePolicy,
            imported,
            skipped,
            overwritten
        )
        return AmbientImportResult(
            manifest = manifest,
            mergePolicy = mergePolicy,
            importedCount = imported,
            skippedCount = skipped,
            overwrittenCount = overwritten
        )
    }

    /**
     * Holds one bundle row between the read-only query and the write; etag may be null.
     */
    private data class Row(
        val data: ByteArray,
        val compressed: Boolean,
        val modified: Long,
        val expires: Long,
        val etag: String?,
        val mustRevalidate: Boolean
    )
}
