package ai.garvevel.maps.regionaloffline.release_v2.client

import ai.garvevel.maps.Garvevel
import ai.garvevel.maps.regionaloffline.release_v2.internal.DownloadOrchestrator
import ai.garvevel.maps.regionaloffline.release_v2.internal.RegionalOfflineSession
import ai.garvevel.maps.regionaloffline.release_v2.internal.TileServerDataSource
import ai.garvevel.maps.regionaloffline.release_v2.preview.OfflineEngineRegistry
import ai.garvevel.maps.regionaloffline.release_v2.preview.RegionalOfflineMapStyleCoordinator

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import kotlin.jvm.JvmStatic

/**
 * Public handle for Tile-V2 regional offline. Obtain once via [create] and hold a reference.
 */
object RegionalOffline {

    /**
     * Volatile so the unsynchronized fast-path read sees a write made under the lock on another
     * thread.
     */
    @Volatile
    private var foregroundCallbacksRegistered = false

    /**
     * Create a client using the currently configured tile server.
     */
    @JvmStatic
    fun create(context: Context): RegionalOfflineClient =
        create(context, RegionalOfflineConfig.fromCurrentTileServer())

    @JvmStatic
    fun create(context: Context, mapsBaseUrl: String): RegionalOfflineClient =
        create(context, RegionalOfflineConfig.fromCurrentTileServer(mapsBaseUrl))

    @JvmStatic
    fun create(context: Context, config: RegionalOfflineConfig): RegionalOfflineClient {
        // The application context is kept instead of the caller's, so the client never holds an
        // Activity past its lifetime.
        val app = context.applicationContext
        val session = RegionalOfflineSession.create(app, config)
        return DefaultRegionalOfflineClient(
            session = session,
            appContext = app,
            config = config,
        )
    }

    /**
     * Thin map-page bridge: same as [refreshEngineOnMapResume]. Call from MapView / host activity
     * onResume.
     */
    @JvmStatic
    fun onMapViewResume(context: Context) {
        refreshEngineOnMapResume(context)
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Call after the tile server changes. Syncs installed tile paths, reloads MapLibre styles
     * registered via [RegionalOfflineMapStyleCoordinator] and notifies tile server listeners.
     */
    @JvmStatic
    fun onTileServerChanged() {
        // Posted to the main looper, so the registry sync, style reloads and listeners all run on
        // the main thread, in this order.
        mainHandler.post {
            // If the SDK context is not available yet, the whole tile-server update is skipped
            // instead of crashing.
            val context =
                try {
                    Garvevel.getApplicationContext()
                } catch (_: Throwable) {
                    null
                } ?: return@post
            // Tile paths are synced before styles reload, so reloaded maps see the new server's
            // installed tiles.
            DownloadOrchestrator.setActiveDataSource(TileServerDataSource.dataSourceId)
            OfflineEngineRegistry.syncInstalledTilePaths(context, "tileServerChanged")
            RegionalOfflineMapStyleCoordinator.reloadAllRegisteredMaps("tileServerChanged")
            // Listeners run last, after predefined styles have already reloaded.
            RegionalOfflineTileServerListeners.dispatch()
        }
    }

    /**
     * Optional hooks for apps using custom (non-predefined) style URIs; they run when
     * [onTileServerChanged] is handled.
     */
    @Deprecated(
        message =
            "Predefined styles reload automatically. Use only for custom (non-predefined) style URIs.",
        replaceWith = ReplaceWith("RegionalOffline.onTileServerChanged()"),
    )
    @JvmStatic
    fun addOnTileServerChangedListener(listener: Runnable) {
        RegionalOfflineTileServerListeners.add(listener)
    }

    @Deprecated(
        message =
            "Predefined styles reload automatically. Use only for custom (non-predefined) style URIs."
    )
    @JvmStatic
    fun removeOnTileServerChangedListener(listener: Runnable) {
        RegionalOfflineTileServerListeners.remove(listener)
    }

    /**
     * Refresh offline engine after the user enters a map page and retry failed style loads.
     */
    @JvmStatic
    fun refreshEngineOnMapResume(context: Context) {
        // Taken before posting, so the queued work holds no reference to an Activity.
        val app = context.applicationContext
        mainHandler.post {
            OfflineEngineRegistry.refreshEngineOnMapResumeOnMain(app)
            RegionalOfflineMapStyleCoordinator.retryFailedLoadsIfNeeded("mapPageResume")
        }
    }

    /**
     * Host integration: call from [Application.onCreate] to reconcile downloads whenever the app
     * returns to foreground.
     */
    @JvmStatic
    fun install(application: Application) {
        registerForegroundCallbacksOnce(application)
    }

    /**
     * Manual reconcile entry (e.g. from Activity.onStart). [install] calls this automatically.
     */
    @JvmStatic
    fun reconcileDownloadsAfterForeground(context: Context) {
        // The context argument is unused; reconcile runs without it.
        DownloadOrchestrator.reconcileAfterForeground()
    }

    private fun registerForegroundCallbacksOnce(application: Application) {
        // Fast path skips the lock once registered; the check is repeated inside the lock so two
        // racing callers register only once.
        if (foregroundCallbacksRegistered) return
        synchronized(this) {
            if (foregroundCallbacksRegistered) return
            foregroundCallbacksRegistered = true
            // Counter is touched only from lifecycle callbacks, which run on the main thread, so
            // it needs no lock.
            var startedActivities = 0
            application.registerActivityLifecycleCallbacks(
                object : Application.ActivityLifecycleCallbacks {
                    override fun onActivityStarted(activity: Activity) {
                        startedActivities += 1
                        // Reconcile runs only on the 0 to 1 transition, so moving between
                        // activities in the foreground does not trigger it again.
                        if (startedActivities == 1) {
                            reconcileDownloadsAfterForeground(application)
                        }
                    }

                    override fun onActivityStopped(activity: Activity) {
                        // Floored at 0 so a stop without a matching start never drives the count
                        // negative and skips the next foreground reconcile.
                        startedActivities = (startedActivities - 1).coerceAtLeast(0)
                    }

                    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

                    override fun onActivityResumed(activity: Activity) = Unit

                    override fun onActivityPaused(activity: Activity) = Unit

                    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

                    override fun onActivityDestroyed(activity: Activity) = Unit
                },
            )
        }
    }
}
