/*
 * Ties offline map resource upkeep to app foreground events. Once attached, each return to the
 * foreground either launches ensureReady for the regional data source when internet is available,
 * or only refreshes its status when offline. Attachment happens once per process under a
 * double-checked lock and also runs the foreground handler immediately. Work runs on the main
 * dispatcher under a supervisor job, and each new ensureReady launch cancels the previous one.
 */
package ai.garvevel.maps.offline

import ai.garvevel.maps.regionaloffline.RegionalOfflineDataSource
import ai.garvevel.maps.regionaloffline.RegionalOfflineNetwork
import android.app.Application
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import timber.log.Timber

object OfflineMapResourcesCoordinator {
    private const val TAG = "OfflineMapResources"

    @Volatile private var attached = false

    fun ensureAttached(context: Context) {
        // Contexts whose applicationContext is not an Application are ignored, and nothing is
        // attached.
        val app = context.applicationContext as? Application ?: return
        if (attached) return
        synchronized(this) {
            // Rechecked inside the lock so that concurrent callers install the tracker and
            // listener only once.
            if (attached) return
            EngineForegroundActivityTracker.install(app)
            EngineForegroundActivityTracker.addOnForegroundListener {
                onAppForeground(app)
            }
            attached = true
            Timber.tag(TAG).d("coordinator attached")
            onAppForeground(app)
        }
    }

    /** Registers an additional listener called when the app comes to the foreground. */
    fun registerForegroundListener(listener: () -> Unit) {
        EngineForegroundActivityTracker.addOnForegroundListener(listener)
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var ensureJob: Job? = null

    private fun onAppForeground(app: Application) {
        if (RegionalOfflineNetwork.hasInternet(app)) {
            scheduleEnsureReady(app)
        } else {
            scope.launch {
                OfflineMapResources.getInstance(app).refreshStatus(
                    RegionalOfflineDataSource.dataSourceId
                )
            }
        }
    }

    private fun scheduleEnsureReady(app: Application) {
        // Cancelling first keeps at most one ensureReady job running when foreground events arrive
        // in quick succession.
        ensureJob?.cancel()
        ensureJob = scope.launch {
            OfflineMapResources.getInstance(app).ensureReady(
                RegionalOfflineDataSource.dataSourceId
            )
        }
    }
}
