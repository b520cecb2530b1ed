package ai.garvevel.maps.regionaloffline.release.internal

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream

import timber.log.Timber

/**
 * Unpacks an uncompressed tar (no gz/zip): entries like `china/china.db`.
 *
 * Security: rejects `..` paths and canonical path escapes outside region root.
 */
internal object TarUnpacker {

    private const val TAG = "TarUnpacker"

    /**
     * Extracts [tarFile] into [regionRoot] (created if missing; will be populated).
     * Strips no prefix — paths are relative to region folder (e.g. `china/china.db`).
     */
    fun unpackTarToRegionRoot(tarFile: File, regionRoot: File): Result<Unit> = runCatching {
        // Entries written before a failure stay on disk; runCatching only turns the error into a
        // failed Result.
        regionRoot.mkdirs()
        BufferedInputStream(FileInputStream(tarFile)).use { bis ->
            TarArchiveInputStream(bis).use { tais ->
                var entry = tais.nextTarEntry
                while (entry != null) {
                    if (!entry.isDirectory) {
                        // Path traversal defense: reject names that escape the region root.
                        val raw = entry.name.replace('\\', '/').trimStart('/')
                        // After the slashes are trimmed, any name containing ".." is rejected,
                        // even harmless ones like "a..b.db", so the check is strict by design.
                        if (raw.contains("..") || raw.startsWith("/")) {
                            throw SecurityException("Unsafe tar entry: $raw")
                        }
                        val out = File(regionRoot, raw)
                        // The canonical comparison also catches escapes through symlinks that the
                        // text check cannot see.
                        val rootCanon = regionRoot.canonicalFile
                        val outCanon = out.canonicalFile
                        // Adding the separator stops a sibling such as "china2" from passing as a
                        // prefix match for "china".
                        if (!outCanon.path.startsWith(rootCanon.path + File.separator) &&
                            outCanon != rootCanon
                        ) {
                            throw SecurityException("Tar path escapes root: $raw")
                        }
                        // Tars often have no directory entries, so parent folders are made here
                        // for each file.
                        out.parentFile?.mkdirs()
                        // An existing file at this path is overwritten with no warning.
                        FileOutputStream(out).use { fos ->
                            tais.copyTo(fos)
                        }
                    }
                    // Directory entries are skipped, so an empty directory in the tar is never
                    // created.
                    entry = tais.nextTarEntry
                }
            }
        }
    }.onFailure { Timber.tag(TAG).w(it, "unpack failed") }

    /**
     * Canonical tar layout is `<stem>/<stem>.db`.
     * Defensive fallback also accepts `<stem>.db` at region root.
     */
    fun resolveDbRelativePath(regionRoot: File, stem: String): String? {
        // Checked from most to least canonical, so the first match wins. For stem "china":
        // "china/china.db", then "china/china", then "china.db", then "china".
        val nestedDb = File(regionRoot, stem).resolve("$stem.db")
        if (nestedDb.isFile) return "$stem${File.separator}$stem.db"
        // Also accepts sqlite without .db suffix under the same stem directory.
        val nestedNoExt = File(regionRoot, stem).resolve(stem)
        if (nestedNoExt.isFile) {
            Timber.tag(TAG).d("Tar layout: sqlite without .db suffix at %s", nestedNoExt.path)
            return "$stem${File.separator}$stem"
        }

        val flatDb = File(regionRoot, "$stem.db")
        if (flatDb.isFile) {
            Timber.tag(TAG).d("Non-canonical tar layout: found %s at region root", flatDb.name)
            return "$stem.db"
        }

        // Also accepts sqlite without .db suffix at region root.
        val flatNoExt = File(regionRoot, stem)
        if (flatNoExt.isFile) {
            Timber.tag(TAG).d("Non-canonical tar layout: sqlite without .db suffix at region root")
            return stem
        }

        // Null means no candidate exists as a regular file.
        return null
    }
}
