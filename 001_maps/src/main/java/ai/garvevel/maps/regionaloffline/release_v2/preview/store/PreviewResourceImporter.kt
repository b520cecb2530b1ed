/*
 * Downloads a preview resources database for one data source and installs it into regional
 * storage. importBundle moves the work onto the IO dispatcher and hands it to importPreviewBundle.
 * fetchManifest reads the JSON manifest and any extra URLs it lists. downloadBundle streams the
 * bundle into the cache directory, gunzipping it when its URL ends in ".gz".
 * installPreviewDatabase then moves that file into place. Both network fetches share one lazily
 * built client, make up to three attempts, and rethrow the last failure.
 */
package ai.garvevel.maps.regionaloffline.release_v2.preview.store

import ai.garvevel.maps.http.PreferIpv4Dns
import ai.garvevel.maps.regionaloffline.ambient.bundle.AmbientBundleConfig
import ai.garvevel.maps.regionaloffline.ambient.bundle.AmbientBundleManifest
import ai.garvevel.maps.regionaloffline.ambient.bundle.AmbientImportProgress
import ai.garvevel.maps.regionaloffline.ambient.bundle.AmbientImportResult
import ai.garvevel.maps.regionaloffline.ambient.bundle.AmbientResourceImporter
import ai.garvevel.maps.regionaloffline.release_v2.internal.RegionalStoragePaths
import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream

/**
 * Imports the preview resources database from a manifest URL and a bundle URL.
 */
internal object PreviewResourceImporter {

    private const val TAG = "PreviewResourceImporter"
    /**
     * Built on first use and reused by both fetches. It resolves through PreferIpv4Dns and waits
     * up to 30 s to connect and 180 s for each read.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .dns(PreferIpv4Dns.INSTANCE)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(180, TimeUnit.SECONDS)
            .build()
    }

    suspend fun importBundle(
        context: Context,
        config: AmbientBundleConfig,
        onProgress: ((AmbientImportProgress) -> Unit)? = null,
    ): Result<AmbientImportResult> = withContext(Dispatchers.IO) {
        // A null callback becomes a no-op lambda, so the import can report progress without null
        // checks.
        importPreviewBundle(context, config, onProgress ?: {})
    }

    internal suspend fun fetchManifest(
        config: AmbientBundleConfig,
        onProgress: ((AmbientImportProgress) -> Unit)?,
    ): AmbientBundleManifest {
        onProgress?.invoke(AmbientImportProgress("manifest", 0, 1))
        // Holds the most recent failure for rethrowing. The pause before attempt 1 is 2000 shl 1 =
        // 4000 ms, and before attempt 2 it is 8000 ms.
        var lastError: Exception? = null
        // Up to three attempts, with an exponentially growing pause between them.
        repeat(3) { attempt ->
            if (attempt > 0) delay(2000L shl attempt)
            try {
                val req = Request.Builder().url(config.manifestUrl).get().build()
                // The return inside use exits fetchManifest directly on the first good response,
                // which ends the retry loop and closes the response.
                httpClient.newCall(req).execute().use { resp ->
                    if (resp.code !in 200..299) {
                        throw AmbientResourceImporter.AmbientImportException(
                            "AMBIENT_MANIFEST_FETCH_FAILED",
                            "HTTP ${resp.code}",
                        )
                    }
                    val body = resp.body?.string()
                        ?: throw AmbientResourceImporter.AmbientImportException(
                            "AMBIENT_MANIFEST_FETCH_FAILED",
                            "empty manifest",
                        )
                    val root = JSONObject(body)
                    // Blank entries are dropped, and an absent "urls" array yields an empty list.
                    val customUrls = root.optJSONArray("urls")?.let { arr ->
                        (0 until arr.length()).mapNotNull { idx ->
                            arr.optString(idx).takeIf { it.isNotBlank() }
                        }
                    }.orEmpty()
                    return AmbientBundleManifest.fromJson(root, customUrls)
                }
            } catch (e: Throwable) {
                // A Throwable that is not an Exception sets lastError to null. If that happens on
                // the final attempt, the generic failure below is thrown instead.
                lastError = e as? Exception
            }
        }
        throw lastError ?: AmbientResourceImporter.AmbientImportException(
            "AMBIENT_MANIFEST_FETCH_FAILED",
            "manifest fetch failed",
        )
    }

    internal suspend fun downloadBundle(
        context: Context,
        config: AmbientBundleConfig,
        onProgress: ((AmbientImportProgress) -> Unit)?,
    ): File {
        onProgress?.invoke(AmbientImportProgress("bundle_download", 0, 1))
        val dir = File(context.cacheDir, "preview_import").apply { mkdirs() }
        // The file names include dataSourceId, so imports for different sources keep separate
        // files in the shared cache folder.
        val tmp = File(dir, "bundle-${config.dataSourceId}.db")
        val gzTmp = File(dir, "bundle-${config.dataSourceId}.db.gz")
        var lastError: Exception? = null
        // Up to three attempts, with an exponentially growing pause between them.
        repeat(3) { attempt ->
            if (attempt > 0) delay(2000L shl attempt)
            try {
                // Clears leftovers from an earlier attempt, so a partial file is never mistaken
                // for a finished one.
                tmp.delete()
                gzTmp.delete()
                // For ".gz" URLs the request asks for identity encoding, so the saved bytes are
                // the compressed file itself and decompressGzipFile inflates them.
                val isGzip = config.bundleUrl.endsWith(".gz", ignoreCase = true)
                val req = Request.Builder().url(config.bundleUrl).get()
                    .apply { if (isGzip) header("Accept-Encoding", "identity") }
                    .build()
                httpClient.newCall(req).execute().use { resp ->
                    if (resp.code !in 200..299) {
                        throw AmbientResourceImporter.AmbientImportException(
                            "AMBIENT_BUNDLE_FETCH_FAILED",
                            "HTTP ${resp.code}",
                        )
                    }
                    val body = resp.body
                        ?: throw AmbientResourceImporter.AmbientImportException(
                            "AMBIENT_BUNDLE_FETCH_FAILED",
                            "empty bundle",
                        )
                    if (isGzip) {
                        streamBodyToFile(body, gzTmp)
                        decompressGzipFile(gzTmp, tmp)
                        gzTmp.delete()
                    } else {
                        streamBodyToFile(body, tmp)
                    }
                    // Rejects a missing or zero-length result even after a 2xx response, which
                    // sends the attempt into the retry path.
                    if (!tmp.isFile || tmp.length() <= 0L) {
                        throw AmbientResourceImporter.AmbientImportException(
                            "AMBIENT_BUNDLE_FETCH_FAILED",
                            "bundle file empty",
                        )
                    }
                    // Returns the uncompressed file from the cache directory. The .gz copy has
                    // already been deleted.
                    return tmp
                }
            } catch (e: Throwable) {
                // Any failure removes both working files before the next attempt or the final
                // throw.
                tmp.delete()
                gzTmp.delete()
                lastError = e as? Exception
            }
        }
        throw lastError ?: AmbientResourceImporter.AmbientImportException(
            "AMBIENT_BUNDLE_FETCH_FAILED",
            "bundle fetch failed",
        )
    }

    internal fun installPreviewDatabase(
        context: Context,
        dataSourceId: Int,
        bundleFile: File,
        onProgress: ((AmbientImportProgress) -> Unit)?,
    ) {
        onProgress?.invoke(AmbientImportProgress("merge", 1, 1))
        val dest = RegionalStoragePaths.previewResourcesDbFile(context, dataSourceId)
        dest.parentFile?.mkdirs()
        // The temp copy sits beside the destination, so the rename stays within one directory.
        val tmp = File(dest.parentFile, "${dest.name}.tmp")
        tmp.delete()
        bundleFile.copyTo(tmp, overwrite = true)
        // Removes the old database first, so the rename targets a free name.
        if (dest.isFile) dest.delete()
        // If the rename fails, the bundle is copied straight over the destination and the stray
        // temp copy is deleted.
        if (!tmp.renameTo(dest)) {
            bundleFile.copyTo(dest, overwrite = true)
            tmp.delete()
        }
    }

    /**
     * Copies the body in 32 KiB chunks. A read of -1 or 0 ends the loop, and both streams are
     * closed by use.
     */
    private fun streamBodyToFile(body: ResponseBody, out: File) {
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
     * Inflates the whole gzip file into outFile, replacing its contents. Both streams are closed
     * even when decompression throws.
     */
    private fun decompressGzipFile(gzFile: File, outFile: File) {
        FileInputStream(gzFile).use { raw ->
            GZIPInputStream(raw).use { input ->
                FileOutputStream(outFile).use { output ->
                    input.copyTo(output)
                }
            }
        }
    }
}
