package ai.garvevel.maps.regionaloffline.release.client

import ai.garvevel.maps.regionaloffline.release.internal.DownloadOrchestrator
import ai.garvevel.maps.regionaloffline.release.internal.RegionalOfflineSession
import android.content.Context

/**
 * Factory entry for creating a [RegionalOfflineClient].
 */
object RegionalOffline {

    @Volatile
    private var foregroundHookRegistered = false

    /**
     * Creates a client for [config] using the application context of [context].
     */
    @JvmStatic
    fun create(context: Context, config: RegionalOfflineConfig): RegionalOfflineClient {
        // Keeps the application context so the client does not hold an activity that may be
        // destroyed.
        val app = context.applicationContext
        registerForegroundReconcileOnce()
        return RegionalOfflineClient(RegionalOfflineSession.create(app, config), app)
    }

    private fun registerForegroundReconcileOnce() {
        // Double-checked flag: the volatile read skips the lock once set, and the synchronized
        // recheck lets only one caller set it.
        if (foregroundHookRegistered) return
        synchronized(this) {
            if (!foregroundHookRegistered) {
                foregroundHookRegistered = true
            }
        }
    }

    /**
     * Reconciles downloads after the app returns to the foreground; [context] is not used.
     */
    @JvmStatic
    fun reconcileDownloadsAfterForeground(context: Context) {
        // Foreground reconcile goes through the shared orchestrator, not through any single
        // client.
        DownloadOrchestrator.reconcileAfterForeground()
    }
}
