/*
 * Hands a list of regional tile database paths to the FileSource singleton, optionally with a
 * ready callback. clear sends an empty array.
 */
package ai.garvevel.maps.regionaloffline.release_v2.preview

import ai.garvevel.maps.storage.FileSource

import android.content.Context

import timber.log.Timber

object TileDatabaseRegistry {
    private const val TAG = "RegionalOfflineRelease"

    fun register(
        context: Context,
        paths: List<String>,
        onReady: (() -> Unit)? = null,
    ) {
        Timber.tag(TAG).i("registerTileDbPaths count=%d", paths.size)
        // A null onReady produces a null callback. Otherwise FileSource's callback just invokes
        // it.
        val callback = onReady?.let { ready ->
            FileSource.RegionalOfflineTileDatabasePathsCallback { ready.invoke() }
        }
        // The application context is used, so the singleton is never given an activity context.
        FileSource.getInstance(context.applicationContext)
            .setRegionalOfflineTileDatabasePaths(paths.toTypedArray(), callback)
    }

    fun clear(context: Context) {
        FileSource.getInstance(context.applicationContext)
            .setRegionalOfflineTileDatabasePaths(arrayOf())
    }
}
