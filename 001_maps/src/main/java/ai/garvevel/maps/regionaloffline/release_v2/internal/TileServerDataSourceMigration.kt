package ai.garvevel.maps.regionaloffline.release_v2.internal

import android.content.Context
import java.io.File
import timber.log.Timber

/**
 * One-time migration from legacy single-root layout to ds[id]/ subdirectories.
 *
 * Legacy root entries are moved into ds1/.
 *
 * Runs only once (marker file). Does not delete ds2/.
 */
internal object TileServerDataSourceMigration {

    private const val TAG = "RegionalDsMigration"

    private val LEGACY_ROOT_FILES = setOf(
        "manifest.json",
        "download_queue.json",
        ".style_prefetch_ok",
    )

    /**
     * Move legacy root entries (numeric region dirs and known root files) into ds1/ when
     * neither ds1/ nor ds2/ has content yet.
     * @return true if at least one entry was moved.
     */
    fun migrateIfNeeded(context: Context): Boolean {
        val root = RegionalStoragePaths.rootDir(context)
        root.mkdirs()

        val marker = RegionalStoragePaths.migrationMarkerFile(context)
        // Marker is checked first so later runs never rescan the root, even if legacy-looking
        // entries reappear.
        if (marker.isFile) return false

        val ds1Root = RegionalStoragePaths.dataSourceRoot(context, TileServerDataSource.TOMTOM)
        val ds2Root = RegionalStoragePaths.dataSourceRoot(context, TileServerDataSource.NB_MAP_TILE)
        // An empty ds directory does not count; only real content proves the new layout is already
        // in use.
        val hasDsLayout = (ds1Root.isDirectory && ds1Root.list().orEmpty().isNotEmpty()) ||
            (ds2Root.isDirectory && ds2Root.list().orEmpty().isNotEmpty())
        // Content already split by data source: legacy root entries are left where they are and
        // never touched.
        if (hasDsLayout) {
            writeMarker(marker)
            ds1Root.mkdirs()
            ds2Root.mkdirs()
            return false
        }

        // Numeric names are region directories; anything else at the root stays put except the
        // known legacy files. A null listing is treated as nothing to move.
        val toMove = root.listFiles()?.filter { file ->
            file.name.toIntOrNull() != null || file.name in LEGACY_ROOT_FILES
        } ?: emptyList()

        if (toMove.isEmpty()) {
            ds1Root.mkdirs()
            ds2Root.mkdirs()
            writeMarker(marker)
            return false
        }

        ds1Root.mkdirs()
        var moved = 0
        for (f in toMove) {
            val target = File(ds1Root, f.name)
            // Rename fails across filesystems or when the target exists; copy with overwrite then
            // delete is the fallback.
            if (f.renameTo(target)) {
                moved++
            } else {
                try {
                    f.copyRecursively(target, overwrite = true)
                    f.deleteRecursively()
                    moved++
                } catch (e: Throwable) {
                    Timber.tag(TAG).w(e, "failed to move %s to ds1", f.name)
                }
            }
        }
        ds2Root.mkdirs()
        writeMarker(marker)
        // Cached install state and the moved manifest pointed at root paths; the cache is dropped
        // and ds1's manifest rebuilt from the moved folders.
        RegionPackageStore.invalidateAllInstallCache()
        RegionPackageStore.rebuildManifestFromDisk(context, TileServerDataSource.TOMTOM)
        Timber.tag(TAG).i("migrated %d legacy entries to ds1/", moved)
        return moved > 0
    }

    private fun writeMarker(marker: File) {
        marker.parentFile?.mkdirs()
        marker.writeText(System.currentTimeMillis().toString())
    }
}
