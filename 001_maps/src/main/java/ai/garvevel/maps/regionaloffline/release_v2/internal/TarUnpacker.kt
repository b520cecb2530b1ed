/*
 * Extracts a region tar into its region directory, then locates the SQLite database it left there.
 * unpackTarToRegionRoot writes each regular-file entry under the root and returns any failure as a
 * logged Result. resolveDbRelativePath then inspects the extracted files by stem to find which of
 * four layouts was used.
 */
package ai.garvevel.maps.regionaloffline.release_v2.internal

import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import timber.log.Timber
import java.io.File

internal object TarUnpacker {
    private const val TAG = "TarUnpacker"

    fun unpackTarToRegionRoot(tarFile: File, regionRoot: File): Result<Unit> = runCatching {
        regionRoot.mkdirs()
        tarFile.inputStream().buffered().use { bis ->
            TarArchiveInputStream(bis).use { tais ->
                var entry: TarArchiveEntry? = tais.nextTarEntry
                while (entry != null) {
                    // Directory entries are skipped, and each file's parent directories are
                    // created instead.
                    if (!entry.isDirectory) {
                        // "/maps\a.db" becomes "maps/a.db" before the checks below.
                        val name = entry.name.replace('\\', '/').trimStart('/')
                        if (name.contains("..") || name.startsWith("/")) {
                            throw SecurityException("Unsafe tar entry: $name")
                        }
                        val out = File(regionRoot, name)
                        val rootCanon = regionRoot.canonicalFile
                        val outCanon = out.canonicalFile
                        // The canonical target must lie inside the canonical root. Any
                        // SecurityException aborts the whole unpack through runCatching, and files
                        // already written stay in place.
                        if (!outCanon.path.startsWith(rootCanon.path + File.separator) && outCanon != rootCanon) {
                            throw SecurityException("Tar path escapes root: $name")
                        }
                        out.parentFile?.mkdirs()
                        out.outputStream().use { fos -> tais.copyTo(fos) }
                    }
                    entry = tais.nextTarEntry
                }
            }
        }
    }.onFailure { Timber.tag(TAG).w(it, "unpack failed") }

    /**
     * Tries <stem>/<stem>.db, <stem>/<stem>, <stem>.db and <stem> in that order and returns the
     * first existing file's path relative to the region root, or null. With stem "area" the nested
     * layout gives "area/area.db".
     */
    fun resolveDbRelativePath(regionRoot: File, stem: String): String? {
        val nestedDb = File(regionRoot, stem).resolve("$stem.db")
        if (nestedDb.isFile) {
            return "$stem${File.separator}$stem.db"
        }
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
        val flatNoExt = File(regionRoot, stem)
        if (flatNoExt.isFile) {
            Timber.tag(TAG).d("Non-canonical tar layout: sqlite without .db suffix at region root")
            return stem
        }
        return null
    }
}
