/*
 * Builds the on-disk layout for regional offline data under the resources cache path. It holds a
 * regional_offline root, one directory per data source, and one directory per region id inside
 * that. Each data-source directory also holds its manifest, download queue, preview database and
 * marker files. These functions only compose File objects and create nothing on disk.
 */
package ai.garvevel.maps.regionaloffline.release_v2.internal

import ai.garvevel.maps.storage.FileSource
import android.content.Context
import java.io.File

internal object RegionalStoragePaths {
    private const val ROOT = "regional_offline"
    private const val REGION_JSON = "region.json"
    private const val MANIFEST = "manifest.json"
    private const val DOWNLOAD_QUEUE = "download_queue.json"
    /**
     * Unlike the other names this one is public, and its marker sits at the root rather than
     * inside a data-source directory, so it covers every data source at once.
     */
    const val MIGRATION_MARKER = ".migrated_to_ds_layout"
    private const val STYLE_PREFETCH_MARKER = ".style_prefetch_ok"

    fun rootDir(context: Context): File {
        return File(FileSource.getResourcesCachePath(context), ROOT)
    }

    fun dsDirName(dataSourceId: Int): String = TileServerDataSource.dsDirName(dataSourceId)

    fun dataSourceRoot(context: Context, dataSourceId: Int): File =
        File(rootDir(context), dsDirName(dataSourceId))

    /**
     * The default data source id is read from TileServerDataSource at each call, so leaving it out
     * follows whichever source is current. Region 42 resolves to <root>/<dsDirName>/42.
     */
    fun regionDir(
        context: Context,
        regionId: Int,
        dataSourceId: Int = TileServerDataSource.dataSourceId,
    ): File = File(dataSourceRoot(context, dataSourceId), regionId.toString())

    fun regionJsonFile(
        context: Context,
        regionId: Int,
        dataSourceId: Int = TileServerDataSource.dataSourceId,
    ): File = File(regionDir(context, regionId, dataSourceId), REGION_JSON)

    fun manifestFile(context: Context, dataSourceId: Int = TileServerDataSource.dataSourceId): File =
        File(dataSourceRoot(context, dataSourceId), MANIFEST)

    fun downloadQueueFile(context: Context, dataSourceId: Int = TileServerDataSource.dataSourceId): File =
        File(dataSourceRoot(context, dataSourceId), DOWNLOAD_QUEUE)

    fun stylePrefetchMarkerFile(
        context: Context,
        dataSourceId: Int = TileServerDataSource.dataSourceId,
    ): File = File(dataSourceRoot(context, dataSourceId), STYLE_PREFETCH_MARKER)

    fun previewResourcesDbFile(
        context: Context,
        dataSourceId: Int = TileServerDataSource.dataSourceId,
    ): File =
        File(dataSourceRoot(context, dataSourceId), "preview_resources.db")

    fun previewResourcesMarkerFile(
        context: Context,
        dataSourceId: Int = TileServerDataSource.dataSourceId,
    ): File =
        File(dataSourceRoot(context, dataSourceId), ".preview_resources.json")

    fun migrationMarkerFile(context: Context): File = File(rootDir(context), MIGRATION_MARKER)
}
