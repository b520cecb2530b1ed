/*
 * Unpacks a tar archive into a region directory and then finds the sqlite main file it contains.
 * Unpacking streams each file entry straight to disk and refuses any entry whose path could leave
 * the region root. It reports errors through a Result after logging them, and files written before
 * a failure stay on disk. Resolving only inspects files on disk, so it finds nothing until an
 * archive has been unpacked.
 */
package ai.garvevel.maps.regionaloffline

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import timber.log.Timber

object RegionalOfflineTarUnpacker {

    private const val TAG = "RegionalOfflineTarUnpacker"

    /**
     * 解压 tar 到 regionRoot，保留 tar 内层级并防路径逃逸（Zip Slip）。
     */
    fun unpackTarToRegionRoot(tarFile: File, regionRoot: File): Result<Unit> = runCatching {
        regionRoot.mkdirs()
        BufferedInputStream(FileInputStream(tarFile)).use { fis ->
            TarArchiveInputStream(fis).use { tais ->
                var entry = tais.nextTarEntry
                while (entry != null) {
                    if (!entry.isDirectory) {
                        // Backslashes become slashes and leading slashes are dropped, so an entry
                        // named \a\b.db is written as a/b.db.
                        val rawName = entry.name.replace('\\', '/').trimStart('/')
                        // A name with ".." anywhere in it throws, which runCatching turns into a
                        // failed Result for the whole unpack.
                        if (rawName.contains("..") || rawName.startsWith("/")) {
                            throw SecurityException("Unsafe tar entry: $rawName")
                        }
                        val out = File(regionRoot, rawName)
                        val root = regionRoot.canonicalFile
                        val target = out.canonicalFile
                        // Canonical paths resolve symlinks, and the trailing separator stops a
                        // sibling such as /x/region2 from passing as inside /x/region.
                        if (!target.path.startsWith(root.path + File.separator) && target != root) {
                            throw SecurityException("Tar path escapes root: $rawName")
                        }
                        out.parentFile?.mkdirs()
                        // copyTo reads only the current entry's bytes from the tar stream, and any
                        // existing file at that path is overwritten.
                        FileOutputStream(out).use { fos -> tais.copyTo(fos) }
                    }
                    entry = tais.nextTarEntry
                }
            }
        }
    }.onFailure { Timber.tag(TAG).w(it, "unpack failed") }

    /**
     * 按以下优先级查找 sqlite 主文件，允许非规范层级：
     * 1) `{stem}/{stem}.db`（规范层级）
     * 2) `{stem}/{stem}`（目录内无后缀，视为 sqlite 主文件）
     * 3) `{stem}.db` 位于 regionRoot 下
     * 4) `{stem}` 为 regionRoot 下 sqlite 主文件
     */
    fun resolveDbRelativePath(regionRoot: File, stem: String): String? {
        // The first match wins, so for stem sh the canonical result is sh/sh.db, joined with the
        // platform separator.
        val primary = File(regionRoot, stem).resolve("$stem.db")
        if (primary.isFile) {
            return "$stem${File.separator}$stem.db"
        }
        val bareInDir = File(regionRoot, stem).resolve(stem)
        if (bareInDir.isFile) {
            Timber.tag(TAG).d("Tar layout: sqlite without .db suffix at %s", bareInDir.path)
            return "$stem${File.separator}$stem"
        }
        val rootDb = File(regionRoot, "$stem.db")
        if (rootDb.isFile) {
            Timber.tag(TAG).d("Non-canonical tar layout: found %s at region root", rootDb.name)
            return "$stem.db"
        }
        val bare = File(regionRoot, stem)
        if (bare.isFile) {
            Timber.tag(TAG).d("Non-canonical tar layout: sqlite without .db suffix at region root")
            return stem
        }
        return null
    }
}
