/*
 * Hands the list of tile database paths to the FileSource obtained from the application context,
 * replacing whatever set it held before. register wraps the optional onReady in a FileSource
 * callback, while clear sends an empty array with no callback.
 */
package ai.garvevel.maps.regionaloffline

import ai.garvevel.maps.storage.FileSource

import android.content.Context

import timber.log.Timber

internal object RegionalOfflineTileRuntime {

    private const val TAG = "RegionalOfflineClient"

    fun register(context: Context, paths: List<String>, onReady: (() -> Unit)? = null) {
        Timber.tag(TAG).i("registerTileDbPaths count=%d", paths.size)
        paths.forEachIndexed { index, path -> Timber.tag(TAG).i("registerTileDbPaths[%d]=%s", index, path) }
        val fs = FileSource.getInstance(context.applicationContext)
        // With no onReady the callback is null, and that null is passed through to FileSource
        // unchanged.
        val callback = onReady?.let {
            FileSource.RegionalOfflineTileDatabasePathsCallback { it() }
        }
        fs.setRegionalOfflineTileDatabasePaths(paths.toTypedArray(), callback)
    }

    fun clear(context: Context) {
        Timber.tag(TAG).i("clearTileDbPaths")
        val fs = FileSource.getInstance(context.applicationContext)
        fs.setRegionalOfflineTileDatabasePaths(arrayOf())
    }
}
