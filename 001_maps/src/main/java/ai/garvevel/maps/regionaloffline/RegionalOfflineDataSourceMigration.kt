package ai.garvevel.maps.regionaloffline

import android.content.Context
import java.io.File
import timber.log.Timber

/**
 * One-shot migration from the pre-ds-split layout (`{root}/{id}/`, `manifest.json`,
 * `download_queue.json`, `.style_prefetch_ok`) to `{root}/ds1/`.
 *
 * Legacy entries are renamed (or recursively copied, then deleted) into `ds1`.
 * Guarded by [RegionalOfflinePaths.migrationMarkerFile] so it runs only once.
 */
object RegionalOfflineDataSourceMigration {

    private const val TAG = "RegionalDsMigration"

    private val LEGACY_ROOT_FILES = setOf("manifest.json", "download_queue.json", ".style_prefetch_ok")

    /**
     * @return `true` when legacy data was found and moved into `ds1` on this call.
     */
    fun migrateIfNeeded(context: Context): Boolean {
        val root = RegionalOfflinePaths.rootDir(context)
        root.mkdirs()
        val marker = RegionalOfflinePaths.migrationMarkerFile(context)
        // The marker file is written on every path that returns false, so later calls return here
        // without scanning the root.
        if (marker.isFile) return false

        val ds1 = RegionalOfflinePaths.dataSourceRoot(context, RegionalOfflineDataSource.TOMTOM)
        val ds2 = RegionalOfflinePaths.dataSourceRoot(context, RegionalOfflineDataSource.NB_MAP_TILE)
        val ds1HasContent = ds1.isDirectory && (ds1.list()?.isNotEmpty() == true)
        val ds2HasContent = ds2.isDirectory && (ds2.list()?.isNotEmpty() == true)
        // If either ds directory already has entries, the layout counts as migrated and legacy
        // entries in the root stay untouched, so data is never merged into an existing ds1.
        if (ds1HasContent || ds2HasContent) {
            // `ds{n}` are already populated — leave them as they are.
            writeMarker(marker)
            ds1.mkdirs(); ds2.mkdirs()
            return false
        }

        // Only all-digit names such as "123" and the three known root files are legacy; ds1, ds2
        // and other entries are not touched. A null listing counts as nothing to move.
        val toMove = root.listFiles()?.filter { f ->
            f.name.toIntOrNull() != null || f.name in LEGACY_ROOT_FILES
        }.orEmpty()

        if (toMove.isEmpty()) {
            // Nothing to migrate; still create the ds{n} directories.
            ds1.mkdirs(); ds2.mkdirs()
            writeMarker(marker)
            return false
        }

        ds1.mkdirs()
        var moved = 0
        for (item in toMove) {
            val dest = File(ds1, item.name)
            // ds{n} is empty at this point, so a plain rename suffices; fall back to a
            // recursive copy+delete when the rename fails.
            if (item.renameTo(dest)) {
                moved++
            } else {
                // A failed copy or delete is logged and not counted, and the loop goes on. A
                // partial copy may stay in ds1 while the source remains.
                runCatching {
                    item.copyRecursively(dest, overwrite = true)
                    item.deleteRecursively()
                    moved++
                }.onFailure { Timber.tag(TAG).w(it, "failed to move %s to ds1", item.name) }
            }
        }
        ds2.mkdirs()
        // The marker is written even when some items failed, so failed entries are not retried on
        // a later call.
        writeMarker(marker)
        // Install state was cached under the old paths, so it is dropped after entries move.
        RegionalOfflinePackageStore.invalidateAllInstallCache()
        Timber.tag(TAG).i("migrated %d legacy entries to ds1/", moved)
        return moved > 0
    }

    private fun writeMarker(marker: File) {
        marker.parentFile?.mkdirs()
        marker.writeText(System.currentTimeMillis().toString())
    }
}
