/*
 * Builds RegionalOfflineClient and the legacy client, both on a RegionalOfflineManager created
 * from the application context. Only create attaches the shared resources coordinator. It also
 * registers, once for this object, a foreground listener that asks the download orchestrator to
 * reconcile. createPlatform just forwards to create, while createLegacy skips both coordinator
 * steps.
 */
package ai.garvevel.maps.regionaloffline.client

import ai.garvevel.maps.offline.OfflineMapResourcesCoordinator
import ai.garvevel.maps.regionaloffline.RegionalOfflineConfig
import ai.garvevel.maps.regionaloffline.RegionalOfflineDownloadOrchestrator
import ai.garvevel.maps.regionaloffline.RegionalOfflineManager

import android.content.Context

/**
 * Integration v2 entry point: create a [RegionalOfflineClient].
 */
@Deprecated(
    message = "Legacy SDK. Use ai.garvevel.maps.regionaloffline.release.client.RegionalOffline.create() instead.",
    replaceWith = ReplaceWith(
        expression = "RegionalOffline.create(context, config)",
        imports = ["ai.garvevel.maps.regionaloffline.release.client.RegionalOffline"]
    ),
    level = DeprecationLevel.WARNING
)
object RegionalOffline {

    @Volatile
    private var coordinatorHooksRegistered: Boolean = false

    @JvmStatic
    fun create(context: Context, config: RegionalOfflineConfig): RegionalOfflineClient {
        // With the application context, neither the manager nor the client holds a shorter-lived
        // Activity.
        val app = context.applicationContext
        OfflineMapResourcesCoordinator.ensureAttached(app)
        registerCoordinatorHooksOnce()
        val manager = RegionalOfflineManager.create(app, config)
        return RegionalOfflineClient(manager, app)
    }

    /**
     * Migration-only: returns the legacy Integration v1 facade.
     *
     * Use [create] for Integration v2.
     */
    @JvmStatic
    @Deprecated(
        message = "Legacy Integration v1. Use RegionalOffline.create() instead.",
        replaceWith = ReplaceWith(
            expression = "RegionalOffline.create(context, config)",
            imports = []
        )
    )
    fun createLegacy(context: Context, config: RegionalOfflineConfig): LegacyRegionalOfflineClient {
        val app = context.applicationContext
        val manager = RegionalOfflineManager.create(app, config)
        return LegacyRegionalOfflineClient(manager, app)
    }

    /** @see create */
    @JvmStatic
    @Deprecated(
        message = "Use RegionalOffline.create",
        replaceWith = ReplaceWith(
            expression = "RegionalOffline.create(context, config)",
            imports = []
        )
    )
    fun createPlatform(context: Context, config: RegionalOfflineConfig): RegionalOfflineClient =
        create(context, config)

    /**
     * Wires [OfflineMapResourcesCoordinator] foreground events into [RegionalOfflineDownloadOrchestrator.reconcileAfterForeground].
     */
    private fun registerCoordinatorHooksOnce() {
        if (coordinatorHooksRegistered) return
        synchronized(this) {
            // This second check, inside the lock, stops two threads that both passed the first
            // check from registering the listener twice. Two registrations would run
            // reconcileAfterForeground twice for each foreground event.
            if (coordinatorHooksRegistered) return
            OfflineMapResourcesCoordinator.registerForegroundListener {
                RegionalOfflineDownloadOrchestrator.reconcileAfterForeground()
            }
            coordinatorHooksRegistered = true
        }
    }
}
