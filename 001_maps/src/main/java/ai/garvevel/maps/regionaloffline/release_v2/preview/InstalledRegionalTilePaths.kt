/*
 * Builds the list of regional tile database paths to register for preview. It reads the manifest's
 * paths for one data source and keeps only the regions whose catalog entry reports every tar as
 * ok. It then narrows the manifest paths to those regions.
 */
package ai.garvevel.maps.regionaloffline.release_v2.preview

import ai.garvevel.maps.regionaloffline.release_v2.internal.InstalledRegionCatalog
import ai.garvevel.maps.regionaloffline.release_v2.internal.RegionPackageStore
import ai.garvevel.maps.regionaloffline.release_v2.internal.RegionalStoragePaths
import ai.garvevel.maps.regionaloffline.release_v2.internal.TileServerDataSource
import android.content.Context

/**
 * Helpers for resolving installed regional `.db` paths for the preview registry.
 *
 * Only scans the given `data_source` directory (`ds{id}/`).
 */
object InstalledRegionalTilePaths {

    fun forCurrentDataSource(context: Context): List<String> =
        forDataSource(context.applicationContext, TileServerDataSource.dataSourceId)

    /**
     * Each early return gives an empty list, so a missing root, an empty manifest and no fully
     * installed region all look the same to the caller.
     */
    fun forDataSource(context: Context, dataSourceId: Int): List<String> {
        val app = context.applicationContext
        if (!RegionalStoragePaths.rootDir(app).isDirectory) return emptyList()
        val manifestPaths =
            RegionPackageStore.readManifestRegionalTileDbPaths(app, dataSourceId)
        if (manifestPaths.isEmpty()) return emptyList()
        val installedOkIds = InstalledRegionCatalog.listInstalled(app, dataSourceId)
            .filter { it.allTarsOk }
            .map { it.regionId }
            .toSet()
        if (installedOkIds.isEmpty()) return emptyList()
        // distinct removes a path that more than one region's filter returns, so each path appears
        // once.
        return installedOkIds
            .flatMap { id ->
                RegionPackageStore.filterManifestPathsForRegion(id, manifestPaths, dataSourceId)
            }
            .distinct()
    }
}
