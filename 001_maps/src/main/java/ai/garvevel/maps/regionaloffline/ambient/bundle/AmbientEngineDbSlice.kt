/*
 * Lists cached resource URLs from the ambient engine database, opened read-only, keeping only
 * those compatible with a data source, and purges exactly those entries through AmbientStyleCache.
 */
package ai.garvevel.maps.regionaloffline.ambient.bundle

import ai.garvevel.maps.regionaloffline.ambient.cache.AmbientStyleCache
import android.content.Context
import android.database.sqlite.SQLiteDatabase

/**
 * Ambient offline bundle：从引擎数据库只读列出仍存在的资源（过滤 `data` 非空）。
 */
object AmbientEngineDbSlice {

    fun listCompatibleCachedUrls(context: Context, dataSourceId: Int): List<String> {
        val dbFile = AmbientStyleCache.ambientDatabaseFile(context.applicationContext)
        // A missing database file yields an empty list, so purging then removes nothing.
        if (!dbFile.isFile) {
            return emptyList()
        }
        val db = SQLiteDatabase.openDatabase(dbFile.path, null, SQLiteDatabase.OPEN_READONLY)
        try {
            // Rows whose data is empty or NULL are left out, and URLs come back in ascending
            // order.
            db.rawQuery("SELECT url FROM resources WHERE length(data) > 0 ORDER BY url", null).use { cursor ->
                val out = mutableListOf<String>()
                while (cursor.moveToNext()) {
                    val url = cursor.getString(0).orEmpty()
                    if (url.isNotBlank() && AmbientBundleUrlValidator.isCompatibleUrl(dataSourceId, url)) {
                        out.add(url)
                    }
                }
                return out
            }
        } finally {
            db.close()
        }
    }

    /**
     * The whole list is read and the database closed before any removal starts.
     */
    fun purgeCompatibleCachedUrls(context: Context, dataSourceId: Int) {
        for (url in listCompatibleCachedUrls(context, dataSourceId)) {
            AmbientStyleCache.removeCachedResource(context, url)
        }
    }
}
