package ai.garvevel.maps.regionaloffline.release.internal

import android.content.Context

import java.io.File

import timber.log.Timber

/**
 * Restructures the legacy flat install layout into ds1/ and ds2/ subdirectories (one-time, with marker file).
 *
 * Migration strategy: legacy region directories and metadata files → moved into ds1/ (TomTom).
 * ds2/ is created empty.
 *
 * Idempotent: writes a marker file after the first run; subsequent calls are no-ops.
 */
internal object TileServerDataSourceMigration {

    private const val TAG = "RegionalDsMigration"

    /** Items in [RegionalStoragePaths.rootDir] that are legacy regional data (not ds-prefixed). */
    private val LEGACY_ROOT_FILES = setOf("manifest.json", "download_queue.json", ".style_prefetch_ok")

    /** Returns true if a migration pass moved at least one existing entry. */
    fun migrateIfNeeded(context: Context): Boolean {
        val root = RegionalStoragePaths.rootDir(context)
        root.mkdirs()
        val marker = RegionalStoragePaths.migrationMarkerFile(context)
        // Once the marker exists, no later call scans or moves anything.
        if (marker.isFile) return false

        val ds1 = RegionalStoragePaths.dataSourceRoot(context, TileServerDataSource.TOMTOM)
        val ds2 = RegionalStoragePaths.dataSourceRoot(context, TileServerDataSource.NB_MAP_TILE)

        // If ds1 or ds2 already has content, the restructuring has already been done.
        val ds1HasContent = ds1.isDirectory && ds1.list()?.isNotEmpty() == true
        val ds2HasContent = ds2.isDirectory && ds2.list()?.isNotEmpty() == true
        // Existing ds content means a restructuring already ran, so the marker is written and
        // nothing is moved.
        if (ds1HasContent || ds2HasContent) {
            writeMarker(marker)
            ds1.mkdirs()
            ds2.mkdirs()
            return false
        }

        // Relocate legacy content (only root-level region directories / metadata files) to ds1/.
        val toMove = root.listFiles()?.filter { f ->
            f.name.toIntOrNull() != null || f.name in LEGACY_ROOT_FILES
        } ?: emptyList()
        if (toMove.isEmpty()) {
            ds1.mkdirs()
            ds2.mkdirs()
            writeMarker(marker)
            return false
        }

        ds1.mkdirs()
        var moved = 0
        for (f in toMove) {
            val dest = File(ds1, f.name)
            // A rename can fail, for example across filesystems, so copying then deleting is the
            // fallback; a partly done copy leaves the entry uncounted.
            if (f.renameTo(dest)) {
                moved++
            } else {
                runCatching {
                    f.copyRecursively(dest, overwrite = true)
                    f.deleteRecursively()
                    moved++
                }.onFailure { e ->
                    Timber.tag(TAG).w(e, "failed to move %s to ds1", f.name)
                }
            }
        }
        // Create empty ds2 so the layout exists.
        ds2.mkdirs()
        // The marker is written even if some moves failed, so failed entries are not retried.
        writeMarker(marker)
        // Install caches may still point at the old paths, so they are cleared.
        RegionPackageStore.invalidateAllInstallCache()
        Timber.tag(TAG).i("migrated %d legacy entries to ds1/", moved)
        return moved > 0
    }

    private fun writeMarker(marker: File) {
        marker.parentFile?.mkdirs()
        // The time is only informational; existence of the marker alone is what is checked.
        marker.writeText(System.currentTimeMillis().toString())
    }
}
