/*
 * Extracts a tar archive into a region directory and then finds the tile database files it
 * produced, either one by its expected stem through resolveDbRelativePath or every .db file near
 * the top through collectDbAbsolutePaths. Both lookups read only what is on disk, so they find
 * files only after unpacking has written them.
 */
package ai.garvevel.maps.regionaloffline.ambient.seeder.warm

import java.io.File

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream

import timber.log.Timber

internal object AmbientWarmTarUnpacker {

    private const val TAG = "AmbientWarmTar"

    /**
     * Any exception, including the SecurityExceptions below, is caught by runCatching, logged and
     * returned as a failure; files already written stay in place.
     */
    fun unpackTarToRegionRoot(tarFile: File, regionRoot: File): Result<Unit> = runCatching {
        regionRoot.mkdirs()
        tarFile.inputStream().buffered().use { bis ->
            TarArchiveInputStream(bis).use { tais ->
                var entry = tais.nextTarEntry
                while (entry != null) {
                    if (!entry.isDirectory) {
                        // Backslashes become slashes and leading slashes are dropped, so /a\b.db
                        // becomes a/b.db under the root.
                        val raw = entry.name.replace('\\', '/').trimStart('/')
                        if (raw.contains("..")) {
                            throw SecurityException("Unsafe tar entry: $raw")
                        }
                        val out = File(regionRoot, raw)
                        val rootCanon = regionRoot.canonicalFile
                        val outCanon = out.canonicalFile
                        // After canonicalizing, the target must sit inside the root, which also
                        // catches escapes through symbolic links that the text check cannot see.
                        if (!outCanon.path.startsWith(rootCanon.path + File.separator) &&
                            outCanon != rootCanon
                        ) {
                            throw SecurityException("Tar path escapes root: $raw")
                        }
                        // Directory entries are skipped, so parent folders are created here for
                        // each file.
                        out.parentFile?.mkdirs()
                        out.outputStream().use { os ->
                            tais.copyTo(os)
                        }
                    }
                    entry = tais.nextTarEntry
                }
            }
        }
    }.onFailure { Timber.tag(TAG).w(it, "unpack failed") }

    /**
     * Finds the database file for [stem] under [regionRoot], nested in a [stem] folder first and then
     * flat, with or without a `.db` extension; returns its path relative to [regionRoot], or null.
     */
    fun resolveDbRelativePath(regionRoot: File, stem: String): String? {
        val nestedDb = File(File(regionRoot, stem), "$stem.db")
        if (nestedDb.isFile) {
            return "$stem${File.separator}$stem.db"
        }
        val nestedNoExt = File(File(regionRoot, stem), stem)
        if (nestedNoExt.isFile) {
            return "$stem${File.separator}$stem"
        }
        val flatDb = File(regionRoot, "$stem.db")
        if (flatDb.isFile) {
            return "$stem.db"
        }
        val flatNoExt = File(regionRoot, stem)
        if (flatNoExt.isFile) {
            return stem
        }
        return null
    }

    /**
     * maxDepth counts the root as 0, so stem/stem.db at depth 2 is found; paths come back absolute
     * in walk order.
     */
    fun collectDbAbsolutePaths(regionRoot: File): List<String> =
        regionRoot.walkTopDown()
            .maxDepth(3)
            .filter { it.isFile && it.extension.equals("db", ignoreCase = true) }
            .map { it.absolutePath }
            .distinct()
            .toList()
}
