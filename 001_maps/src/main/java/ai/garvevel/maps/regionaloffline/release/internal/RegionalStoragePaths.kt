/*
 * Computes every on-disk location for regional offline data without creating any file or folder.
 * The layout is cache root / regional_offline / data-source folder, which holds the manifest,
 * download queue and marker files, with one folder per region id holding region.json. Methods with
 * a dataSourceId default read TileServerDataSource.dataSourceId at call time, so callers get the
 * active source unless they pass one. The migration marker sits above all data-source folders, so
 * there is one per root, not one per source.
 */
package ai.garvevel.maps.regionaloffline.release.internal

import ai.garvevel.maps.storage.FileSource
import android.content.Context
import java.io.File

/** Regional offline storage layout. */
internal object RegionalStoragePaths {

    private const val ROOT = "regional_offline"
    private const val REGION_JSON = "region.json"
    private const val MANIFEST = "manifest.json"
    private const val DOWNLOAD_QUEUE = "download_queue.json"
    /**
     * Unlike the other names, this one is visible outside the object, so other code can refer to
     * the marker's file name directly.
     */
    const val MIGRATION_MARKER = ".migrated_to_ds_layout"
    private const val STYLE_PREFETCH_MARKER = ".style_prefetch_ok"

    fun rootDir(context: Context): File =
        File(FileSource.getResourcesCachePath(context), ROOT)

    fun dsDirName(dataSourceId: Int): String =
        TileServerDataSource.dsDirName(dataSourceId)

    fun dataSourceRoot(context: Context, dataSourceId: Int): File =
        File(rootDir(context), dsDirName(dataSourceId))

    fun regionDir(
        context: Context,
        regionId: Int,
        dataSourceId: Int = TileServerDataSource.dataSourceId
    ): File =
        File(dataSourceRoot(context, dataSourceId), regionId.toString())

    fun regionJsonFile(
        context: Context,
        regionId: Int,
        dataSourceId: Int = TileServerDataSource.dataSourceId
    ): File =
        File(regionDir(context, regionId, dataSourceId), REGION_JSON)

    fun manifestFile(
        context: Context,
        dataSourceId: Int = TileServerDataSource.dataSourceId
    ): File =
        File(dataSourceRoot(context, dataSourceId), MANIFEST)

    fun downloadQueueFile(
        context: Context,
        dataSourceId: Int = TileServerDataSource.dataSourceId
    ): File =
        File(dataSourceRoot(context, dataSourceId), DOWNLOAD_QUEUE)

    fun stylePrefetchMarkerFile(
        context: Context,
        dataSourceId: Int = TileServerDataSource.dataSourceId
    ): File =
        File(dataSourceRoot(context, dataSourceId), STYLE_PREFETCH_MARKER)

    fun previewStyleMarkerFile(
        context: Context,
        dataSourceId: Int = TileServerDataSource.dataSourceId
    ): File =
        File(dataSourceRoot(context, dataSourceId), ".preview_style_marker.json")

    fun migrationMarkerFile(context: Context): File =
        File(rootDir(context), MIGRATION_MARKER)
}
