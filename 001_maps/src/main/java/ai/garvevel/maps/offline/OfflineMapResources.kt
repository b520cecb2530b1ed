/*
 * Keeps one process-wide, observable readiness status for offline map resources, for a numeric
 * data source id, and runs the prefetches that make those resources ready. Every status change
 * goes through statusFlow: buildStatus re-reads the caches, refreshStatus publishes the result,
 * and the two prefetch paths add RETRYING, FAILED_TRANSIENT or a success time on top of it.
 * ensureReady downloads directly, and warmFromMapView downloads through a host MapView on the main
 * thread. Both take ensureMutex, so only one prefetch runs at a time. Callers obtain the instance
 * through getInstance, which also attaches the coordinator on every call.
 */
package ai.garvevel.maps.offline

import ai.garvevel.maps.core.MapView
import ai.garvevel.maps.regionaloffline.RegionalOfflineDataSource
import ai.garvevel.maps.regionaloffline.RegionalOfflineNetwork
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

/**
 * Prefetches regional offline map resources and exposes their readiness status.
 */
class OfflineMapResources private constructor(private val appContext: Context) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Guards both prefetch paths. A kotlinx Mutex is not reentrant, so code that holds it must
     * never call ensureReady or ensureReadyWithMapView, or it will suspend forever.
     */
    private val ensureMutex = Mutex()
    /**
     * Each write replaces the whole status value. buildStatus copies lastErrorMessage and
     * lastSuccessAtMillis forward from the previous value, so those two fields survive any
     * recomputation from the caches.
     */
    private val statusFlow = MutableStateFlow(OfflineMapResourcesStatus.initial())

    /** Observable resource availability status. */
    val status: StateFlow<OfflineMapResourcesStatus> = statusFlow.asStateFlow()

    init {
        // Replaces initial() with the real cache state before any collector can read status, but
        // only for the default data source id.
        statusFlow.value = buildStatus(RegionalOfflineDataSource.dataSourceId, statusFlow.value)
    }

    companion object {
        private const val TAG = "OfflineMapResources"

        /**
         * Volatile together with the synchronized getInstance means the instance is created once,
         * and every thread sees the published reference.
         */
        @Volatile
        private var instance: OfflineMapResources? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): OfflineMapResources {
            // Only the application context is held, so a singleton that lives as long as the
            // process never keeps an Activity alive.
            val appContext = context.applicationContext
            OfflineMapResourcesCoordinator.ensureAttached(appContext)
            // The first caller's context creates the instance. Later calls reuse it and only
            // repeat ensureAttached.
            return instance ?: OfflineMapResources(appContext).also { instance = it }
        }
    }

    /**
     * Registers [mapView] as the host map and ensures preview resources through it.
     */
    suspend fun warmFromMapView(
        mapView: MapView,
        dataSourceId: Int = RegionalOfflineDataSource.dataSourceId,
    ): Result<Unit> {
        HostMapViewRegistry.register(mapView)
        // ensureReadyWithMapView takes the mutex, which serializes this with ensureReady, so two
        // prefetches for the same data source never run at once, and it publishes the status.
        // Registration happens before the lock, so it is not delayed by a running prefetch.
        return ensureReadyWithMapView(mapView, dataSourceId)
    }

    /**
     * Records a style loaded by the host map as cached and refreshes the status.
     */
    fun notifyHostStyleLoaded(
        styleName: String,
        dataSourceId: Int = RegionalOfflineDataSource.dataSourceId,
    ): OfflineMapResourcesStatus {
        // The style is recorded first so that the refresh below already counts it as cached.
        OfflineMapStylePrefetcher.recordStyleCachedFromHost(appContext, styleName, dataSourceId)
        val next = refreshStatus(dataSourceId)
        // A success time is stamped only when the whole set is ready. The returned value is the
        // snapshot taken before that stamp is added.
        if (next.stylesReady) {
            statusFlow.value = next.copy(lastSuccessAtMillis = System.currentTimeMillis())
        }
        return next
    }

    fun unregisterHostMapView(mapView: MapView) {
        HostMapViewRegistry.unregister(mapView)
    }

    /**
     * Ensures preview resources are cached, downloading them when online.
     */
    suspend fun ensureReady(dataSourceId: Int = RegionalOfflineDataSource.dataSourceId): Result<Unit> =
        ensureMutex.withLock {
            // The lock stays held on the IO dispatcher for the whole download, so a second caller
            // waits until it finishes instead of starting a parallel one.
            withContext(Dispatchers.IO) {
                runCatching {
                    var snapshot = refreshStatus(dataSourceId)
                    // Published right away, so observers see the current cache state even when the
                    // method exits early.
                    statusFlow.value = snapshot

                    if (snapshot.stylesReady) {
                        Timber.tag(TAG).d("ensureReady: already ready ds=%d", dataSourceId)
                        return@runCatching
                    }

                    // Offline, the cache is re-read; only when it is still not ready is the status
                    // marked FAILED_TRANSIENT with an error message.
                    if (!RegionalOfflineNetwork.hasInternet(appContext)) {
                        snapshot = refreshStatus(dataSourceId)
                        if (snapshot.stylesReady) {
                            Timber.tag(TAG).d("ensureReady: ambient cache ready offline ds=%d", dataSourceId)
                            return@runCatching
                        }
                        statusFlow.value = snapshot.copy(
                            readiness = OfflineMapResourceReadiness.FAILED_TRANSIENT,
                            lastErrorMessage = "no network for offline map resources",
                        )
                        // The thrown message is the same one stored above; onFailure then writes
                        // it again, together with stylesReady set to false.
                        error("no network for offline map resources")
                    }

                    // The earlier error is cleared while the download runs, so observers see
                    // RETRYING without a stale message.
                    statusFlow.value = snapshot.copy(
                        readiness = OfflineMapResourceReadiness.RETRYING,
                        lastErrorMessage = null,
                    )
                    // getOrThrow turns a failed Result from the downloader into an exception,
                    // which ends in onFailure.
                    OfflineResourceDownloader.ensurePreviewResources(appContext, dataSourceId)
                        .getOrThrow()

                    snapshot = refreshStatus(dataSourceId)
                    // lastSuccessAtMillis is stamped only once stylesReady is confirmed, so an
                    // incomplete prefetch records no success time.
                    if (!snapshot.stylesReady) {
                        error("offline map resources prefetch incomplete")
                    }
                    statusFlow.value = snapshot.copy(lastSuccessAtMillis = System.currentTimeMillis())
                    Timber.tag(TAG).i("ensureReady: success ds=%d styles=%s", dataSourceId, snapshot.cachedStyleNames)
                }.onFailure { e ->
                    Timber.tag(TAG).w(e, "ensureReady failed ds=%d", dataSourceId)
                    // The failure status is built from the current flow value, so cachedStyleNames
                    // from the last refresh is kept. When the exception has no message, its
                    // toString is stored instead.
                    statusFlow.value = statusFlow.value.copy(
                        stylesReady = false,
                        readiness = OfflineMapResourceReadiness.FAILED_TRANSIENT,
                        lastErrorMessage = e.message ?: e.toString(),
                    )
                }
            }
        }

    /**
     * Follows the same sequence as ensureReady, with three differences: offline, it publishes the
     * refreshed snapshot without setting FAILED_TRANSIENT before it throws; it logs nothing on
     * success; and it downloads through the map view.
     */
    private suspend fun ensureReadyWithMapView(
        mapView: MapView,
        dataSourceId: Int,
    ): Result<Unit> {
        return ensureMutex.withLock {
            withContext(Dispatchers.IO) {
                runCatching {
                    var snapshot = refreshStatus(dataSourceId)
                    statusFlow.value = snapshot

                    if (snapshot.stylesReady) {
                        return@runCatching
                    }

                    if (!RegionalOfflineNetwork.hasInternet(appContext)) {
                        snapshot = refreshStatus(dataSourceId)
                        statusFlow.value = snapshot
                        if (!snapshot.stylesReady) {
                            error("no network for offline map resources")
                        }
                        return@runCatching
                    }

                    statusFlow.value = snapshot.copy(
                        readiness = OfflineMapResourceReadiness.RETRYING,
                        lastErrorMessage = null,
                    )
                    // The host map view must be driven from the main thread.
                    withContext(Dispatchers.Main) {
                        // The mutex is still held while on Main, so ensureReady stays blocked
                        // until the map-driven download and the re-check below have finished.
                        ensureReadyWithMapViewOnMain(mapView, dataSourceId).getOrThrow()
                    }

                    snapshot = refreshStatus(dataSourceId)
                    if (!snapshot.stylesReady) {
                        error("offline map resources prefetch incomplete")
                    }
                    statusFlow.value = snapshot.copy(lastSuccessAtMillis = System.currentTimeMillis())
                }.onFailure { e ->
                    Timber.tag(TAG).w(e, "warmFromMapView failed ds=%d", dataSourceId)
                    statusFlow.value = statusFlow.value.copy(
                        stylesReady = false,
                        readiness = OfflineMapResourceReadiness.FAILED_TRANSIENT,
                        lastErrorMessage = e.message ?: e.toString(),
                    )
                }
            }
        }
    }

    private suspend fun ensureReadyWithMapViewOnMain(
        mapView: MapView,
        dataSourceId: Int,
    ): Result<Unit> {
        // Registers the view again, this time on the main thread, just before it is handed to the
        // downloader.
        HostMapViewRegistry.register(mapView)
        return OfflineResourceDownloader.ensurePreviewResources(appContext, dataSourceId, mapView)
    }

    /** Recomputes readiness from the resource caches (core + per-style). */
    fun refreshStatus(
        dataSourceId: Int = RegionalOfflineDataSource.dataSourceId,
    ): OfflineMapResourcesStatus {
        // Also publishes the result as a side effect, so every caller of refreshStatus drops any
        // RETRYING or FAILED_TRANSIENT readiness.
        val next = buildStatus(dataSourceId, statusFlow.value)
        statusFlow.value = next
        return next
    }

    fun logReadinessAudit(
        reason: String,
        dataSourceId: Int = RegionalOfflineDataSource.dataSourceId,
        tileDbPaths: List<String>? = null,
    ) {
        // tileDbPaths is passed through unchanged, including when it is null.
        OfflineResourceDiagnostics.logAudit(appContext, dataSourceId, reason, tileDbPaths)
    }

    private fun buildStatus(
        dataSourceId: Int,
        previous: OfflineMapResourcesStatus,
    ): OfflineMapResourcesStatus {
        // stylesReady depends only on this call, and cachedStyleNames is computed separately, so
        // neither is derived from the other.
        val stylesReady = OfflineResourceDownloader.areAllResourcesCached(appContext, dataSourceId)
        // For example, a catalog of three style names with two of them cached gives a set of those
        // two, whatever stylesReady is.
        val cached = OfflinePreviewStyleCatalog.styleNames.filter { styleName ->
            OfflineMapStylePrefetcher.isStyleCached(appContext, styleName, dataSourceId)
        }.toSet()
        // This method yields only READY or NOT_READY. Because the error text is carried forward, a
        // later READY status can still hold an old lastErrorMessage.
        return OfflineMapResourcesStatus(
            stylesReady = stylesReady,
            readiness = if (stylesReady) {
                OfflineMapResourceReadiness.READY
            } else {
                OfflineMapResourceReadiness.NOT_READY
            },
            cachedStyleNames = cached,
            lastErrorMessage = previous.lastErrorMessage,
            lastSuccessAtMillis = previous.lastSuccessAtMillis,
        )
    }
}
