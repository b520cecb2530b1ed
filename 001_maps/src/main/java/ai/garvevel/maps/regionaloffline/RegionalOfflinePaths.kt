/*
 * Builds every on-disk path for regional offline data as plain File objects, without creating
 * anything. The layout is <resources cache>/regional_offline/<data source dir>/, which holds
 * manifest.json, download_queue.json, the style prefetch marker and one directory per region id
 * containing region.json. The migration marker sits at regional_offline/ itself, above all data
 * sources. Each path is composed from the one above it, so changing rootDir or dataSourceRoot
 * moves everything below.
 */
package ai.garvevel.maps.regionaloffline

import ai.garvevel.maps.storage.FileSource
import android.content.Context
import java.io.File

/** On-disk layout under `regional_offline/` in the resources cache path. */
internal object RegionalOfflinePaths {
    private const val ROOT = "regional_offline"
    private const val REGION_JSON = "region.json"
    private const val MANIFEST = "manifest.json"
    private const val DOWNLOAD_QUEUE = "download_queue.json"
    /**
     * Public, unlike the other names, so it is visible outside this object.
     */
    const val MIGRATION_MARKER = ".migrated_to_ds_layout"
    private const val STYLE_PREFETCH_MARKER = ".style_prefetch_ok"

    fun rootDir(context: Context): File =
        File(FileSource.getResourcesCachePath(context), ROOT)

    /**
     * The directory name comes entirely from RegionalOfflineDataSource.dsDirName.
     */
    fun dsDirName(dataSourceId: Int): String =
        RegionalOfflineDataSource.dsDirName(dataSourceId)

    fun dataSourceRoot(context: Context, dataSourceId: Int): File =
        File(rootDir(context), dsDirName(dataSourceId))

    /**
     * When dataSourceId is omitted, the default is read from RegionalOfflineDataSource on each
     * call, so the result follows its current value. Example: regionId 42 gives
     * .../regional_offline/<dsDirName>/42.
     */
    fun regionDir(
        context: Context,
        regionId: Int,
        dataSourceId: Int = RegionalOfflineDataSource.dataSourceId,
    ): File = File(dataSourceRoot(context, dataSourceId), regionId.toString())

    fun regionJsonFile(
        context: Context,
        regionId: Int,
        dataSourceId: Int = RegionalOfflineDataSource.dataSourceId,
    ): File = File(regionDir(context, regionId, dataSourceId), REGION_JSON)

    fun manifestFile(context: Context, dataSourceId: Int = RegionalOfflineDataSource.dataSourceId): File =
        File(dataSourceRoot(context, dataSourceId), MANIFEST)

    fun downloadQueueFile(
        context: Context,
        dataSourceId: Int = RegionalOfflineDataSource.dataSourceId,
    ): File = File(dataSourceRoot(context, dataSourceId), DOWNLOAD_QUEUE)

    /** Per-data-source style prefetch marker. */
    fun stylePrefetchMarkerFile(
        context: Context,
        dataSourceId: Int = RegionalOfflineDataSource.dataSourceId,
    ): File = File(dataSourceRoot(context, dataSourceId), STYLE_PREFETCH_MARKER)

    /** Marker for the migration to the per-data-source layout. */
    fun migrationMarkerFile(context: Context): File =
        File(rootDir(context), MIGRATION_MARKER)
}
