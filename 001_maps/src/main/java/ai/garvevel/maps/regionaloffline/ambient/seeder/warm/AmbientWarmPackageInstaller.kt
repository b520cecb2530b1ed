/*
 * Installs a downloaded file into a region folder by checking its leading bytes rather than its
 * name. A gzip is first unpacked to a hidden ".stem.payload" file in the region root. The result
 * is then sorted as tar, SQLite, another gzip or unknown: tar and unknown go to the tar unpacker,
 * SQLite is copied into place, and a second gzip layer is unpacked once more to ".stem.payload2".
 * Failures end up in the returned Result and are logged, and both hidden files are removed
 * afterwards either way.
 */
package ai.garvevel.maps.regionaloffline.ambient.seeder.warm

import ai.garvevel.maps.regionaloffline.release_v2.internal.GzipUtil
import java.io.File
import java.io.FileInputStream
import kotlin.text.Charsets

import timber.log.Timber

/**
 * Installs a downloaded package into a region folder. Accepts a tar, a raw SQLite `.db`,
 * a gzip of either, or a gzip nested inside another gzip.
 */
internal object AmbientWarmPackageInstaller {

    private const val TAG = "AmbientWarmInstall"

    fun installDownloadedPackage(
        downloaded: File,
        regionRoot: File,
        stem: String,
    ): Result<Unit> = runCatching {
        // The folder must exist before temp files are written into it; an existing folder is fine.
        regionRoot.mkdirs()
        var payload = downloaded
        if (peekIsGzip(payload)) {
            val gunzipped = File(regionRoot, ".$stem.payload")
            // Clears a leftover temp file from an earlier run so gunzip writes into a fresh file.
            gunzipped.delete()
            GzipUtil.gunzipFile(payload, gunzipped)
            payload = gunzipped
        }
        // The check runs on the unpacked file, so a gzip nested in a gzip reaches the GZIP branch.
        when (detectPayloadKind(payload)) {
            PayloadKind.TAR -> {
                AmbientWarmTarUnpacker.unpackTarToRegionRoot(payload, regionRoot).getOrThrow()
            }
            PayloadKind.SQLITE -> {
                installSqlitePayload(payload, regionRoot, stem)
            }
            PayloadKind.GZIP -> {
                // A second name is used so the outer payload can still be read while the inner one
                // is written.
                val inner = File(regionRoot, ".$stem.payload2")
                inner.delete()
                GzipUtil.gunzipFile(payload, inner)
                when (detectPayloadKind(inner)) {
                    PayloadKind.TAR -> AmbientWarmTarUnpacker
                        .unpackTarToRegionRoot(
                            inner,
                            regionRoot,
                        ).getOrThrow()
                    PayloadKind.SQLITE -> installSqlitePayload(inner, regionRoot, stem)
                    else -> throw IllegalStateException("unsupported nested package for $stem")
                }
                // This runs only on success; after an exception the cleanup in also removes the
                // file.
                inner.delete()
                Unit
            }
            PayloadKind.UNKNOWN -> {
                // Unknown content is still handed to the tar unpacker, and any failure it reports
                // is rethrown by getOrThrow into this Result.
                AmbientWarmTarUnpacker.unpackTarToRegionRoot(payload, regionRoot).getOrThrow()
            }
        }
    }.onFailure { e ->
        Timber.tag(TAG).w(e, "install failed stem=%s", stem)
    }.also {
        // also runs on success and on failure, so temp files never outlive the call; the isFile
        // check skips names that are absent.
        listOf(".$stem.payload", ".$stem.payload2").forEach { name ->
            val f = File(regionRoot, name)
            if (f.isFile) {
                f.delete()
            }
        }
    }

    private enum class PayloadKind {
        GZIP,
        TAR,
        SQLITE,
        UNKNOWN,
    }

    /**
     * Order matters: gzip wins first, then SQLite, then tar.
     */
    private fun detectPayloadKind(file: File): PayloadKind = when {
        peekIsGzip(file) -> PayloadKind.GZIP
        peekIsSqlite(file) -> PayloadKind.SQLITE
        peekIsTar(file) -> PayloadKind.TAR
        else -> PayloadKind.UNKNOWN
    }

    private fun peekIsGzip(file: File): Boolean {
        // The gzip magic is two bytes, so only two are read.
        return GzipUtil.isGzip(readHead(file, 2))
    }

    /** Only files starting with the SQLite header text are treated as databases. */
    private val sqliteMagic = "SQLite format 3".toByteArray(Charsets.US_ASCII)

    private fun peekIsSqlite(file: File): Boolean {
        val head = readHead(file, sqliteMagic.size)
        // A file shorter than the header text cannot match.
        if (head.size < sqliteMagic.size) {
            return false
        }
        return head.copyOf(sqliteMagic.size).contentEquals(sqliteMagic)
    }

    /** Position of the `ustar` magic inside a tar header. */
    private const val USTAR_OFFSET = 257
    private const val USTAR_MAGIC = "ustar"
    private fun peekIsTar(file: File): Boolean {
        // A tar header block is 512 bytes with "ustar" at offsets 257 to 261, so at least 262
        // bytes are needed; a 200-byte file returns false.
        val head = readHead(file, 512)
        if (head.size < USTAR_OFFSET + USTAR_MAGIC.length) {
            return false
        }
        return String(head, USTAR_OFFSET, USTAR_MAGIC.length, Charsets.US_ASCII) == USTAR_MAGIC
    }

    private fun installSqlitePayload(payload: File, regionRoot: File, stem: String) {
        // The database lands at regionRoot/stem/stem, for example stem "x" gives x/x.
        val subdir = File(regionRoot, stem).apply { mkdirs() }
        val dest = File(subdir, stem)
        if (dest.exists()) {
            dest.delete()
        }
        // Copied, not moved, so the temp file is still removed by the cleanup.
        payload.copyTo(dest, overwrite = true)
    }

    private fun readHead(file: File, n: Int): ByteArray {
        // A missing file, a directory or an empty file gives an empty array, which the SQLite and
        // tar checks reject.
        if (!file.isFile || file.length() == 0L) return ByteArray(0)
        // n is capped at the file length, so short files are read whole.
        val toRead = n.toLong().coerceAtMost(file.length()).toInt()
        if (toRead == 0) {
            return ByteArray(0)
        }
        val buf = ByteArray(toRead)
        return FileInputStream(file).use { ins ->
            val r = ins.read(buf)
            // A single read may return fewer bytes than asked; the result is trimmed to what was
            // read.
            if (r <= 0) {
                ByteArray(0)
            } else {
                buf.copyOf(r)
            }
        }
    }
}
