/*
 * Hands tile database paths to the application context's shared FileSource, optionally with a
 * ready callback, and clears them by passing an empty array.
 */
package ai.garvevel.maps.regionaloffline.ambient.seeder.warm

import ai.garvevel.maps.storage.FileSource

import android.content.Context

internal object AmbientWarmTileRegistry {

    fun register(context: Context, paths: List<String>, onReady: (() -> Unit)? = null) {
        // Without onReady, null is passed and no callback is set.
        val cb = onReady?.let {
            FileSource.RegionalOfflineTileDatabasePathsCallback { it() }
        }
        FileSource.getInstance(context.applicationContext).setRegionalOfflineTileDatabasePaths(
            paths.toTypedArray(),
            cb
        )
    }

    fun clear(context: Context) {
        FileSource.getInstance(context.applicationContext)
            .setRegionalOfflineTileDatabasePaths(emptyArray())
    }
}
