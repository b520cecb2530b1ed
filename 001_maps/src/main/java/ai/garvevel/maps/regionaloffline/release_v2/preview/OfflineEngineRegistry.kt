/*
 * Sends regional offline state to the engine's FileSource: the fallback flag, which follows
 * NetworkConnectivity's offline check, a preview database reload, and the tile DB path list
 * registered through TileDatabaseRegistry. Every public entry switches to the application context
 * and runs its work through runOnMainThread. That helper runs inline on the main looper and
 * otherwise posts to one shared main-thread Handler. Full syncs resolve installed paths on the
 * caller's thread, then apply them on the main thread. The resume entry chains a full sync with a
 * fallback-only log.
 */
package ai.garvevel.maps.regionaloffline.release_v2.preview

import ai.garvevel.maps.regionaloffline.release_v2.internal.NetworkConnectivity
import ai.garvevel.maps.regionaloffline.release_v2.internal.TileServerDataSource
import ai.garvevel.maps.storage.FileSource
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.annotation.MainThread
import timber.log.Timber

/**
 * Pushes installed regional tile paths and the offline fallback flag to the engine
 * on the main thread (startup, preview fetch, map-page resume, connectivity changes).
 */
object OfflineEngineRegistry {

    private const val TAG = "OfflineEngineRegistry"
    /**
     * Bound to the main looper; posted blocks run in queue order, so calls from one background
     * thread are applied in the order they were made.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Full sync: installed paths + fallback + DB reload. Safe from any thread. */
    fun syncInstalledTilePaths(context: Context, reason: String = "sync") {
        val app = context.applicationContext
        // Paths are resolved on the calling thread before posting, so a worker-thread caller keeps
        // this disk read off the main thread; the data source id for logging is read again when
        // the block runs.
        val paths = InstalledRegionalTilePaths.forCurrentDataSource(app)
        runOnMainThread {
            applyTilePathsSync(app, TileServerDataSource.dataSourceId, paths, reason)
        }
    }

    /**
     * Apply path list explicitly.
     *
     * Work runs on the main thread; it is posted when called from another thread.
     */
    fun syncRegionalTilePaths(context: Context, tilePaths: List<String>, reason: String = "sync") {
        val app = context.applicationContext
        runOnMainThread {
            applyTilePathsSync(app, TileServerDataSource.dataSourceId, tilePaths, reason)
        }
    }

    /** Lightweight fallback-only update. */
    fun updateFallbackFlag(context: Context, reason: String = "connectivity") {
        val app = context.applicationContext
        runOnMainThread {
            // This lighter path only toggles the flag, with fallback enabled exactly when the
            // offline check is true; it neither reloads the DB nor registers paths.
            val offline = NetworkConnectivity.isOfflineForRegionalFallback(app)
            val fs = FileSource.getInstance(app)
            @Suppress("DEPRECATION")
            fs.setRegionalOfflinePackFallbackEnabled(offline)
            RegionalOfflineQueryChainLog.logFallbackOnly(app, reason)
            Timber.tag(TAG).d("updateFallbackFlag offline=%s reason=%s", offline, reason)
        }
    }

    /**
     * Reload preview DB without re-registering tile paths.
     */
    fun reloadPreviewDatabase(context: Context, reason: String = "reload") {
        val app = context.applicationContext
        runOnMainThread {
            @Suppress("DEPRECATION")
            FileSource.getInstance(app).reloadRegionalOfflinePreview()
            Timber.tag(TAG).i("reloadPreviewDatabase reason=%s", reason)
        }
    }

    /** Called when returning to the map page. */
    fun refreshEngineOnMapResume(context: Context) {
        val app = context.applicationContext
        runOnMainThread { refreshEngineOnMapResumeOnMain(app) }
    }

    @MainThread
    internal fun refreshEngineOnMapResumeOnMain(context: Context) {
        // This runs on the main thread, so the nested sync resolves paths here and applies them
        // inline rather than posting.
        syncInstalledTilePaths(context, reason = "mapPageResume")
        RegionalOfflineQueryChainLog.logFallbackOnly(context, "mapPageResume")
        // The value is read only for the log line; the fallback flag itself was already set by the
        // sync above.
        val offline = NetworkConnectivity.isOfflineForRegionalFallback(context)
        Timber.tag(TAG).i("refreshEngineOnMapResume offline=%s", offline)
    }

    private fun applyTilePathsSync(
        context: Context,
        dataSourceId: Int,
        tilePaths: List<String>,
        reason: String,
    ) {
        // Flag, reload and path registration run in one main-thread pass in this order; an empty
        // tilePaths list is still registered and logged with a count of 0.
        val offline = NetworkConnectivity.isOfflineForRegionalFallback(context)
        val fs = FileSource.getInstance(context)
        @Suppress("DEPRECATION")
        fs.setRegionalOfflinePackFallbackEnabled(offline)
        @Suppress("DEPRECATION")
        fs.reloadRegionalOfflinePreview()
        TileDatabaseRegistry.register(context, tilePaths)
        RegionalOfflineQueryChainLog.logSdkState(context, reason, dataSourceId, tilePaths)
        Timber.tag(TAG).i(
            "syncRegionalTilePaths reason=%s offline=%s tileDbCount=%d",
            reason, offline, tilePaths.size,
        )
    }

    private fun runOnMainThread(block: () -> Unit) {
        // On the main looper the block finishes before this returns; from any other thread this
        // returns at once and the block runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }
}
