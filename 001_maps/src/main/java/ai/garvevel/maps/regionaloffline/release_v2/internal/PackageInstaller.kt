/*
 * Installs a downloaded region package under regionRoot, choosing the install path from the file's
 * header bytes rather than its name. installDownloadedPackage removes up to two gzip layers into
 * dot-prefixed temp files inside regionRoot. It then either copies a SQLite payload or hands a tar
 * payload to TarUnpacker, and tries tar for anything it cannot identify. Every check reads bytes
 * through readHead, so missing or short files fail each check. Temp files are swept whether the
 * install succeeds or fails, and errors are logged and returned as the Result.
 */
package ai.garvevel.maps.regionaloffline.release_v2.internal

import timber.log.Timber
import java.io.File

/**
 * 将下载得到的包（gzip / tar / SQLite）安装到 regionRoot 下；
 * SQLite 载荷安装为 `regionRoot/<stem>/<stem>`。
 */
internal object PackageInstaller {
    private const val TAG = "PackageInstaller"
    // SQLite 数据库文件头标识。
    private val sqliteMagic = "SQLite format 3".toByteArray(Charsets.US_ASCII)
    // POSIX ustar 头：magic 在偏移 257，长度 5。
    private const val USTAR_OFFSET = 257
    private const val USTAR_MAGIC = "ustar"

    /**
     * Any exception, including one rethrown by getOrThrow on a TarUnpacker result, becomes a
     * failed Result instead of propagating.
     */
    fun installDownloadedPackage(
        downloaded: File,
        regionRoot: File,
        stem: String,
    ): Result<Unit> = runCatching {
        // Created first because the temp payload files are written directly inside regionRoot.
        regionRoot.mkdirs()

        val payload = if (peekIsGzip(downloaded)) {
            // A stale temp file from an earlier attempt is removed first; for stem "paris" the
            // name is ".paris.payload".
            val tmp = File(regionRoot, ".$stem.payload")
            if (tmp.exists()) tmp.delete()
            GzipUtil.gunzipFile(downloaded, tmp)
            Timber.tag(TAG).i("gunzip ok stem=%s gz=%d payload=%d", stem, downloaded.length(), tmp.length())
            tmp
        } else {
            downloaded
        }

        // Detection runs again on the possibly unpacked payload, so a gzip stream inside another
        // gzip stream shows up here as GZIP.
        val kind = detectPayloadKind(payload)
        Timber.tag(TAG).i(
            "install stem=%s kind=%s file=%s size=%d head=%s",
            stem, kind, payload.name, payload.length(), hexHead(payload, 8),
        )

        when (kind) {
            // SQLite 载荷无需 tar 解包，直接复制为 <stem>/<stem>。
            PayloadKind.SQLITE -> installSqlitePayload(payload, regionRoot, stem)

            // tar 载荷交给 TarUnpacker 解包到 regionRoot。
            PayloadKind.TAR -> TarUnpacker.unpackTarToRegionRoot(payload, regionRoot).getOrThrow()

            // 双层 gzip：最多再解一层；仍不能识别 SQLite/TAR 则直接失败。
            PayloadKind.GZIP -> {
                val tmp2 = File(regionRoot, ".$stem.payload2")
                if (tmp2.exists()) tmp2.delete()
                GzipUtil.gunzipFile(payload, tmp2)
                // Only one more layer is removed, so a third gzip layer is reported as
                // unsupported.
                when (detectPayloadKind(tmp2)) {
                    PayloadKind.SQLITE -> installSqlitePayload(tmp2, regionRoot, stem)
                    PayloadKind.TAR -> TarUnpacker.unpackTarToRegionRoot(tmp2, regionRoot).getOrThrow()
                    PayloadKind.GZIP, PayloadKind.UNKNOWN ->
                        throw IllegalStateException(
                            "unsupported nested package format for $stem (head=${hexHead(tmp2, 16)})",
                        )
                }
                // Reached only when the nested install did not throw; otherwise cleanupTemps
                // removes this file.
                tmp2.delete()
            }

            // 兜底：无法识别格式时尝试按 tar 解包。
            PayloadKind.UNKNOWN -> {
                // A tar failure is rethrown with the first 16 header bytes in hex, to help
                // diagnose the format.
                TarUnpacker.unpackTarToRegionRoot(payload, regionRoot)
                    .onFailure { e ->
                        throw IllegalStateException("unsupported package format for $stem (head=${hexHead(payload, 16)})", e)
                    }
                Timber.tag(TAG).i("installed via tar fallback stem=%s", stem)
            }
        }
        Unit
    }.onFailure { e ->
        Timber.tag(TAG).w(e, "install failed stem=%s path=%s", stem, downloaded.path)
    }.also {
        // Runs on both success and failure, because also receives the Result in either case.
        cleanupTemps(regionRoot, stem)
    }

    private enum class PayloadKind { GZIP, TAR, SQLITE, UNKNOWN }

    /**
     * Gzip is tested first, so a compressed stream is never passed to the SQLite or tar checks.
     */
    private fun detectPayloadKind(file: File): PayloadKind =
        when {
            peekIsGzip(file) -> PayloadKind.GZIP
            peekIsSqlite(file) -> PayloadKind.SQLITE
            peekIsTar(file) -> PayloadKind.TAR
            else -> PayloadKind.UNKNOWN
        }

    private fun peekIsGzip(file: File): Boolean =
        GzipUtil.isGzip(readHead(file, 2))

    private fun peekIsSqlite(file: File): Boolean {
        val head = readHead(file, sqliteMagic.size)
        return head.size >= sqliteMagic.size && head.copyOf(sqliteMagic.size).contentEquals(sqliteMagic)
    }

    /**
     * Ustar：在首块 512 字节内检查偏移 257 处的 `ustar` 魔数（5 字节），
     * 或 8 字节内以 `ustar` 开头 / 含 GNU 标识。
     */
    private fun peekIsTar(file: File): Boolean {
        val head = readHead(file, 512)
        // A file shorter than 262 bytes fails, because the five magic bytes at offset 257 would
        // not be there.
        if (head.size < USTAR_OFFSET + USTAR_MAGIC.length) return false
        val s5 = String(head, USTAR_OFFSET, USTAR_MAGIC.length, Charsets.US_ASCII)
        if (s5 == USTAR_MAGIC) return true
        if (head.size < USTAR_OFFSET + 8) return false
        val s8 = String(head, USTAR_OFFSET, 8, Charsets.US_ASCII)
        return s8.startsWith(USTAR_MAGIC) || s8.contains("GNU")
    }

    private fun installSqlitePayload(payload: File, regionRoot: File, stem: String) {
        val areaDir = File(regionRoot, stem)
        areaDir.mkdirs()
        val destNoExt = File(areaDir, stem)
        val destDb = File(areaDir, "$stem.db")
        // Only one existing name is deleted per call, and the name without an extension is checked
        // first.
        if (destNoExt.exists()) destNoExt.delete() else if (destDb.exists()) destDb.delete()
        // The payload is copied, not moved, so the downloaded file or temp file stays in place
        // until cleanup.
        payload.copyTo(destNoExt, overwrite = true)
        Timber.tag(TAG).i("installed sqlite stem=%s path=%s", stem, destNoExt.path)
    }

    /** 读文件头 N 字节；非普通文件或空文件返回空数组。 */
    private fun readHead(file: File, n: Int): ByteArray {
        if (!file.isFile || file.length() == 0L) return ByteArray(0)
        // The buffer size is min(n, file length); for example, a 3-byte file read with n = 512
        // gets a 3-byte buffer.
        val buf = ByteArray(n.toLong().coerceAtMost(file.length()).toInt())
        if (buf.isEmpty()) return buf
        return file.inputStream().use { ins ->
            val read = ins.read(buf)
            // A single read may return fewer bytes than requested, so the result is trimmed to the
            // count actually read.
            if (read <= 0) ByteArray(0) else buf.copyOf(read)
        }
    }

    private fun hexHead(file: File, n: Int): String =
        readHead(file, n).joinToString(" ") { "%02x".format(it) }

    private fun cleanupTemps(regionRoot: File, stem: String) {
        // Only regular files with these three names are deleted; other entries in regionRoot are
        // left untouched.
        listOf(".$stem.payload", ".$stem.payload2", ".$stem.tar").forEach { name ->
            File(regionRoot, name).takeIf { it.isFile }?.delete()
        }
    }
}
