/*
 * Hands regional offline tile database paths to the shared FileSource instance. It either
 * registers a new set with an optional completion callback or clears the set.
 */
package ai.garvevel.maps.regionaloffline.release.preview

import ai.garvevel.maps.storage.FileSource

import android.content.Context

import timber.log.Timber

internal object TileDatabaseRegistry {

    private const val TAG = "RegionalOfflineRelease"

    fun register(context: Context, paths: List<String>, onReady: (() -> Unit)? = null) {
        Timber.tag(TAG).i("registerTileDbPaths count=%d", paths.size)
        // When onReady is null no callback object is built, and FileSource receives null.
        val callback = onReady?.let {
            FileSource.RegionalOfflineTileDatabasePathsCallback { it() }
        }
        FileSource.getInstance(context.applicationContext).setRegionalOfflineTileDatabasePaths(
            paths.toTypedArray(),
            callback
        )
    }

    fun clear(context: Context) {
        // Clearing is done by registering an empty path array.
        FileSource.getInstance(context.applicationContext).setRegionalOfflineTileDatabasePaths(emptyArray())
    }
}
