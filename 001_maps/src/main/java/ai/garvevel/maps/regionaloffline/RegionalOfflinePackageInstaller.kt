/*
 * Installs a downloaded regional package into a region directory, choosing the format from the
 * file's leading bytes rather than its name. A gzip wrapper is first inflated to a hidden temp
 * file in the region root. The payload is then classified and sent to the tar unpacker or the
 * SQLite copy, and a second gzip layer gets one more inflate. Errors are folded into the returned
 * Result and logged, and temp files are removed whether or not the install succeeded.
 */
package ai.garvevel.maps.regionaloffline

import java.io.File
import java.io.FileInputStream
import timber.log.Timber

/**
 * Installs a downloaded package under a region root. SQLite payloads land at:
 *
 * ```
 * <regionRoot>/<stem>/<stem>
 * ```
 *
 * Supported inputs:
 * - `.tar.gz` / bare `.tar`
 * - `.db` / `.sqlite`
 * - `.gz` whose payload is one of the formats above
 */
internal object RegionalOfflinePackageInstaller {
    private const val TAG = "RegionalOfflinePackageInstaller"

    /**
     * Never throws to the caller: anything thrown inside runCatching, including getOrThrow on the
     * tar unpacker's Result, becomes the returned failure.
     */
    fun installDownloadedPackage(
        downloaded: File,
        regionRoot: File,
        stem: String,
    ): Result<Unit> = runCatching {
        regionRoot.mkdirs()
        var payload = downloaded
        // Only the outer layer is unwrapped here. If the inflated payload is gzip again, the GZIP
        // branch inflates it once more. A third gzip layer reaches that branch's else and throws.
        if (peekIsGzip(downloaded)) {
            // A stale temp file left by an earlier run is deleted before inflating into it.
            val gunzipTarget = File(regionRoot, ".$stem.payload")
            if (gunzipTarget.exists()) {
                gunzipTarget.delete()
            }
            RegionalOfflineGzip.gunzipFile(downloaded, gunzipTarget)
            payload = gunzipTarget
            Timber.tag(TAG).i(
                "gunzip ok stem=%s gz=%d payload=%d",
                stem,
                downloaded.length(),
                payload.length(),
            )
        }

        // From here on, payload is either the original download or the inflated temp file.
        val kind = detectPayloadKind(payload)
        Timber.tag(TAG).i(
            "install stem=%s kind=%s file=%s size=%d head=%s",
            stem,
            kind,
            payload.name,
            payload.length(),
            hexHead(payload, 8),
        )
        when (kind) {
            // getOrThrow rethrows the unpacker's failure so that it reaches onFailure.
            PayloadKind.TAR ->
                RegionalOfflineTarUnpacker.unpackTarToRegionRoot(payload, regionRoot).getOrThrow()

            PayloadKind.SQLITE ->
                installSqlitePayload(payload, regionRoot, stem)

            PayloadKind.GZIP -> {
                // Double-gz fallback.
                val inner = File(regionRoot, ".$stem.payload2")
                if (inner.exists()) {
                    inner.delete()
                }
                RegionalOfflineGzip.gunzipFile(payload, inner)
                when (detectPayloadKind(inner)) {
                    PayloadKind.TAR ->
                        RegionalOfflineTarUnpacker.unpackTarToRegionRoot(inner, regionRoot)
                            .getOrThrow()

                    PayloadKind.SQLITE ->
                        installSqlitePayload(inner, regionRoot, stem)

                    else ->
                        throw IllegalStateException(
                            "unsupported nested package format for $stem (head=${hexHead(inner, 16)})",
                        )
                }
                // Reached only on success; if anything above throws, cleanupTemps removes the temp
                // file instead.
                inner.delete()
            }

            // peekIsTar needs the magic at offset 257, so a tar without that magic lands here and
            // still gets one unpack attempt. The unpacker's error is kept as the cause of the
            // thrown exception.
            PayloadKind.UNKNOWN -> {
                val tarAttempt = RegionalOfflineTarUnpacker.unpackTarToRegionRoot(payload, regionRoot)
                if (tarAttempt.isSuccess) {
                    Timber.tag(TAG).i("installed via tar fallback stem=%s", stem)
                } else {
                    throw IllegalStateException(
                        "unsupported package format for $stem (head=${hexHead(payload, 16)})",
                        tarAttempt.exceptionOrNull(),
                    )
                }
            }
        }
    }.onFailure { error ->
        Timber.tag(TAG).w(error, "install failed stem=%s path=%s", stem, downloaded.path)
    }.also {
        // Runs after onFailure, on both success and failure, so temp names never outlive a call.
        cleanupTemps(regionRoot, stem)
    }

    /**
     * Gzip is tested first so that compressed bytes are never matched against the SQLite or tar
     * magic.
     */
    private fun detectPayloadKind(file: File): PayloadKind {
        if (peekIsGzip(file)) {
            return PayloadKind.GZIP
        }
        if (peekIsSqlite(file)) {
            return PayloadKind.SQLITE
        }
        if (peekIsTar(file)) {
            return PayloadKind.TAR
        }
        return PayloadKind.UNKNOWN
    }

    /**
     * Reads at most two bytes and leaves the decision to RegionalOfflineGzip.isGzip.
     */
    private fun peekIsGzip(file: File): Boolean =
        RegionalOfflineGzip.isGzip(readHead(file, 2))

    /**
     * The 15 ASCII bytes at the start of a SQLite database file; the trailing NUL of the standard
     * header is not compared.
     */
    private val sqliteMagic = "SQLite format 3".toByteArray(Charsets.US_ASCII)

    private fun peekIsSqlite(file: File): Boolean {
        val head = readHead(file, sqliteMagic.size)
        // A file shorter than 15 bytes yields a shorter head and is rejected by the size guard.
        return head.size >= sqliteMagic.size && head.copyOf(sqliteMagic.size).contentEquals(sqliteMagic)
    }

    /**
     * POSIX / GNU tar: `ustar` at offset 257 inside the first 512-byte header block.
     */
    private fun peekIsTar(file: File): Boolean {
        val head = readHead(file, 512)
        // Needs at least 262 bytes (257 + 5), otherwise the file is not treated as tar.
        if (head.size < USTAR_OFFSET + USTAR_MAGIC.length) {
            return false
        }
        val magic = String(head, USTAR_OFFSET, USTAR_MAGIC.length, Charsets.US_ASCII)
        if (magic == USTAR_MAGIC) {
            return true
        }
        // Relaxed check over the 8-byte magic and version field.
        val relaxed = String(head, USTAR_OFFSET, minOf(8, head.size - USTAR_OFFSET), Charsets.US_ASCII)
        return relaxed.startsWith("ustar") || relaxed.contains("GNU")
    }

    /**
     * Returns up to n bytes from the file start, or an empty array for a missing path, a directory
     * or an empty file. It makes a single read, so the result can be shorter than requested: a
     * 300-byte file with n = 512 gives a 300-byte buffer, and if read returns 200, a 200-byte
     * copy.
     */
    private fun readHead(file: File, n: Int): ByteArray {
        if (!file.isFile || file.length() == 0L) {
            return ByteArray(0)
        }
        // coerceAtLeast keeps a negative n from producing a negative array size.
        val out = ByteArray(file.length().coerceAtMost(n.toLong()).toInt().coerceAtLeast(0))
        if (out.isEmpty()) {
            return out
        }
        FileInputStream(file).use { input ->
            val read = input.read(out)
            if (read <= 0) {
                return ByteArray(0)
            }
            return out.copyOf(read)
        }
    }

    /**
     * Used only in log lines and error messages: each byte becomes two lowercase hex digits,
     * separated by spaces.
     */
    private fun hexHead(file: File, n: Int): String =
        readHead(file, n).joinToString(" ") { "%02x".format(it) }

    /**
     * Copies rather than moves, so the temp payload is left for cleanupTemps and the original
     * download stays in place. The destination is <regionRoot>/<stem>/<stem>.
     */
    private fun installSqlitePayload(payload: File, regionRoot: File, stem: String) {
        val staticMapDir = File(regionRoot, stem)
        staticMapDir.mkdirs()
        val destNoExt = File(staticMapDir, stem)
        val destDb = File(staticMapDir, "$stem.db")
        // Only the first existing of the two is deleted. copyTo with overwrite replaces the
        // extensionless file in either case.
        when {
            destNoExt.exists() -> destNoExt.delete()
            destDb.exists() -> destDb.delete()
        }
        payload.copyTo(destNoExt, overwrite = true)
        Timber.tag(TAG).i("installed sqlite stem=%s path=%s", stem, destNoExt.path)
    }

    /**
     * Deletes only regular files; names that are missing are skipped.
     */
    private fun cleanupTemps(regionRoot: File, stem: String) {
        listOf(".$stem.payload", ".$stem.payload2", ".$stem.tar").forEach { name ->
            File(regionRoot, name).takeIf { it.isFile }?.delete()
        }
    }

    /**
     * Offset of the magic field inside the first 512-byte tar header block.
     */
    private const val USTAR_OFFSET = 257
    private const val USTAR_MAGIC = "ustar"

    /**
     * GZIP is acted on only after one inflate has already happened, which makes it the second
     * compression layer.
     */
    private enum class PayloadKind {
        GZIP,
        TAR,
        SQLITE,
        UNKNOWN,
    }
}
