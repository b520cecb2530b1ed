/*
 * Maps a data source and region to a directory under the app's external files area and deletes
 * such directories recursively; every path is built from warmRoot, which is created on each call.
 */
package ai.garvevel.maps.regionaloffline.ambient.seeder.warm

import android.content.Context

import java.io.File

/** On-disk layout for unpacked warm tiles (per data source + region). */
internal object AmbientWarmStorage {

    fun warmRoot(context: Context): File =
        File(context.getExternalFilesDir(null), "ambient_seeder_warm").apply { mkdirs() }

    /**
     * Does not create the directory; source 3 and region 12 give ambient_seeder_warm/ds3/12.
     */
    fun regionDir(context: Context, dataSourceId: Int, regionId: Int): File =
        File(warmRoot(context), "ds$dataSourceId/$regionId")

    fun deleteRegionDir(context: Context, dataSourceId: Int, regionId: Int) {
        val d = regionDir(context, dataSourceId, regionId)
        if (d.exists()) {
            d.deleteRecursively()
        }
    }

    fun clearDataSource(context: Context, dataSourceId: Int) {
        val ds = File(warmRoot(context), "ds$dataSourceId")
        if (ds.exists()) {
            ds.deleteRecursively()
        }
    }
}
