/*
 * Installs one downloaded region package into a region root directory by unwrapping gzip layers
 * and choosing a handler from the payload's leading magic bytes. A gzip download is first expanded
 * into a hidden temp file named from the stem. The result is then unpacked as tar, copied in as a
 * SQLite file, or expanded a second time if it is gzip again. An unrecognised format is tried as
 * tar. Every failure ends up in the returned Result and is logged, and the stem's temp files are
 * removed on both success and failure.
 */
package ai.garvevel.maps.regionaloffline.release.internal

import java.io.File
import kotlin.io.copyTo
import kotlin.io.use
import timber.log.Timber

/**
 * Installs one downloaded region data package under the region root.
 * 支持：gzip+tar、gzip+sqlite、tar 回退、纯 SQLite。
 */
internal object PackageInstaller {

    private const val TAG = "PackageInstaller"

    private val sqliteMagic = "SQLite format 3".toByteArray(Charsets.US_ASCII)

    /**
     * Offset of the magic field inside a 512-byte tar header block.
     */
    private const val USTAR_OFFSET = 257

    private const val USTAR_MAGIC = "ustar"

    fun installDownloadedPackage(
        downloaded: File,
        regionRoot: File,
        stem: String,
    ): Result<Unit> {
        // Exceptions thrown here, including the getOrThrow failures from TarUnpacker, become a
        // failed Result instead of propagating.
        return runCatching {
            regionRoot.mkdirs()

            var payload = downloaded
            if (GzipUtil.isGzip(payload.peekHead(2))) {
                // A stale temp file from an earlier attempt is deleted before gunzipping into it.
                val gunzip = File(regionRoot, ".$stem.payload")
                if (gunzip.exists()) gunzip.delete()
                GzipUtil.gunzipFile(payload, gunzip)
                payload = gunzip
                Timber.tag(TAG).i("gunzip ok stem=%s gz=%d payload=%d", stem, downloaded.length(), payload.length())
            }

            val kind = detectPayloadKind(payload)
            Timber.tag(TAG).i(
                "install stem=%s kind=%s file=%s size=%d head=%s",
                stem, kind, payload.name, payload.length(), payload.hexHead(8)
            )

            when (kind) {
                // Each branch works on payload, which is either the original download or its
                // gunzipped temp copy.
                PayloadKind.TAR -> TarUnpacker.unpackTarToRegionRoot(payload, regionRoot).getOrThrow()
                PayloadKind.SQLITE -> installSqlitePayload(payload, regionRoot, stem)
                PayloadKind.GZIP -> {
                    // gunzip 产物仍是 gzip（双重压缩）
                    val second = File(regionRoot, ".$stem.payload2")
                    if (second.exists()) second.delete()
                    GzipUtil.gunzipFile(payload, second)
                    // Only one more layer is handled here: a third gzip layer falls into the error
                    // branch.
                    when (detectPayloadKind(second)) {
                        PayloadKind.TAR -> TarUnpacker.unpackTarToRegionRoot(second, regionRoot).getOrThrow()
                        PayloadKind.SQLITE -> installSqlitePayload(second, regionRoot, stem)
                        else -> error("unsupported nested package format for $stem (head=${second.hexHead(16)})")
                    }
                    second.delete()
                }
                PayloadKind.UNKNOWN -> {
                    // 无法识别格式时按 tar 解析兜底。
                    TarUnpacker.unpackTarToRegionRoot(payload, regionRoot).onFailure { e ->
                        throw IllegalStateException("unsupported package format for $stem (head=${payload.hexHead(16)})", e)
                    }.onSuccess {
                        Timber.tag(TAG).i("installed via tar fallback stem=%s", stem)
                    }
                }
            }
        }.onFailure { e ->
            Timber.tag(TAG).w(e, "install failed stem=%s path=%s", stem, downloaded.path)
        }.also {
            // This cleanup also deletes the gunzipped payload, which is why SQLite payloads are
            // copied rather than moved.
            cleanupTemps(regionRoot, stem)
        }
    }

    private enum class PayloadKind { GZIP, TAR, SQLITE, UNKNOWN }

    /**
     * Gzip is tested first so that a doubly compressed payload is reported as GZIP and not
     * UNKNOWN.
     */
    private fun detectPayloadKind(file: File): PayloadKind = when {
        GzipUtil.isGzip(file.peekHead(2)) -> PayloadKind.GZIP
        file.peekIsSqlite() -> PayloadKind.SQLITE
        file.peekIsTar() -> PayloadKind.TAR
        else -> PayloadKind.UNKNOWN
    }

    private fun File.peekIsSqlite(): Boolean {
        val head = peekHead(sqliteMagic.size)
        return head.size >= sqliteMagic.size &&
            head.copyOf(sqliteMagic.size).contentEquals(sqliteMagic)
    }

    private fun File.peekIsTar(): Boolean {
        val head = peekHead(512)
        // A file shorter than 262 bytes cannot hold the magic field and is never treated as tar.
        if (head.size < USTAR_OFFSET + USTAR_MAGIC.length) return false
        val magic = String(head, USTAR_OFFSET, USTAR_MAGIC.length, Charsets.US_ASCII)
        if (magic == USTAR_MAGIC) return true
        // 历史 GNU tar：offset 257 为 "ustar  \0"（8 字节）
        // The eight-byte read needs 257 + 8 = 265 bytes.
        if (head.size < USTAR_OFFSET + 8) return false
        val gnu = String(head, USTAR_OFFSET, 8, Charsets.US_ASCII)
        // Matches old GNU headers whose magic runs past the five POSIX bytes.
        return gnu.startsWith(USTAR_MAGIC) || gnu.contains("GNU")
    }

    private fun installSqlitePayload(payload: File, regionRoot: File, stem: String) {
        val dir = File(regionRoot, stem).apply { mkdirs() }
        val dest = File(dir, stem)
        val destDb = File(dir, "$stem.db")
        // When the bare stem file exists, only that file is removed; the .db name is checked only
        // when it is absent.
        if (dest.exists()) dest.delete() else if (destDb.exists()) destDb.delete()
        payload.copyTo(dest, overwrite = true)
        Timber.tag(TAG).i("installed sqlite stem=%s path=%s", stem, dest.path)
    }

    private fun File.peekHead(n: Int): ByteArray {
        if (!isFile || length() == 0L) return ByteArray(0)
        // The buffer is sized to the smaller of n and the file length, so a 3-byte file read with
        // n = 512 gets a 3-byte buffer.
        val buf = ByteArray(length().coerceAtMost(n.toLong()).toInt())
        if (buf.isEmpty()) return buf
        inputStream().use { ins ->
            val read = ins.read(buf)
            // A single read may return fewer bytes than requested, so the result is trimmed to the
            // count actually read.
            return if (read <= 0) ByteArray(0) else buf.copyOf(read)
        }
    }

    private fun File.hexHead(n: Int): String =
        peekHead(n).joinToString(" ") { "%02x".format(it) }

    /**
     * Temp files are removed only if they exist as regular files.
     */
    private fun cleanupTemps(regionRoot: File, stem: String) {
        listOf(
            ".$stem.payload",
            ".$stem.payload2",
            ".$stem.tar",
        ).forEach { name ->
            File(regionRoot, name).takeIf { it.isFile }?.delete()
        }
    }
}
