/*
 * Exposes regional offline maps to a host app: catalog and installed-region queries, region
 * downloads with progress, download control, and an offline preview bound to a host MapView, with
 * storage and network work handed to RegionalOfflineSession. On the download screen,
 * beginDownloadPage creates a DownloadPageSession; while it is resumed and online, a prepare job
 * readies preview resources and schedules display warming for regions queued by
 * DownloadOrchestrator. A long-lived progress collector queues newly warmable regions and may warm
 * them on the page's engine map view. download() needs preview resources to be download-ready,
 * which can require beginDownloadPage to have been called while online. Preview binding follows a
 * LifecycleOwner and uses a generation counter so that callbacks from a superseded bind are
 * dropped.
 */
package ai.garvevel.maps.regionaloffline.release.client

import ai.garvevel.maps.core.MapView
import ai.garvevel.maps.core.GarvevelMap
import ai.garvevel.maps.regionaloffline.release.internal.DownloadOrchestrator
import ai.garvevel.maps.regionaloffline.release.internal.DownloadProgress
import ai.garvevel.maps.regionaloffline.release.internal.DownloadPageSession
import ai.garvevel.maps.regionaloffline.release.internal.DownloadTaskRecord
import ai.garvevel.maps.regionaloffline.release.internal.InstalledRegionSummary
import ai.garvevel.maps.regionaloffline.release.internal.NetworkConnectivity
import ai.garvevel.maps.regionaloffline.release.internal.RegionDetail
import ai.garvevel.maps.regionaloffline.release.internal.RegionalOfflineSession
import ai.garvevel.maps.regionaloffline.release.preview.BoundPreviewSession
import ai.garvevel.maps.regionaloffline.release.preview.PreviewSessionBinder
import ai.garvevel.maps.regionaloffline.release.preview.RegionCameraHelper
import ai.garvevel.maps.regionaloffline.release.resources.PreviewAmbientAudit
import ai.garvevel.maps.regionaloffline.release.resources.PreviewDisplayWarmCoordinator
import ai.garvevel.maps.regionaloffline.release.resources.PreviewResourceDiagnostics
import ai.garvevel.maps.regionaloffline.release.resources.PreviewResourceDownloader
import ai.garvevel.maps.regionaloffline.release.resources.PreviewResourceReadiness
import ai.garvevel.maps.regionaloffline.release.resources.PreviewResourceStatus
import android.content.Context
import android.os.Bundle
import androidx.annotation.MainThread
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.jvm.JvmOverloads
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import timber.log.Timber

/**
 * Release SDK client for regional offline maps.
 *
 * Call from the **main thread**.
 */
class RegionalOfflineClient internal constructor(
    internal val session: RegionalOfflineSession,
    private val appContext: Context,
) {

    /**
     * SupervisorJob keeps one failing child, such as a warm job or a bind, from cancelling the
     * others; Main.immediate runs launches inline when already on the main thread, so every
     * mutable field here is touched on main.
     */
    private val clientScope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds at most one running pending-display-warm launch; the page's onStop cancels and clears
     * it.
     */
    private var displayWarmJob: Job? = null

    /**
     * Single prepare run per resume; runDownloadPagePrepare skips starting another while this one
     * is active.
     */
    private var downloadPagePrepareJob: Job? = null
    /**
     * Started once per client by ensureDownloadProgressWarmObserver; endDownloadPage does not
     * cancel it, so it keeps collecting after the page ends.
     */
    private var downloadProgressWarmJob: Job? = null
    /**
     * Counter bumped for each bind attempt that gets past the offline checks; callbacks compare
     * their captured value with it. Example: bind A takes 1, bind B takes 2, and when A later
     * reports ready 1 != 2, so A's onReady is dropped.
     */
    private var bindGeneration = 0
    private var boundPreview: BoundPreviewSession? = null
    /**
     * Observer and owner are stored together so the observer can be removed from the same
     * lifecycle it was added to.
     */
    private var previewLifecycleObserver: LifecycleEventObserver? = null
    private var previewOwner: LifecycleOwner? = null
    /**
     * Set by beginDownloadPage and cleared by endDownloadPage or the page's onDestroy; its
     * engineMapView is the map used for resource download and display warming.
     */
    internal var downloadPageSession: DownloadPageSession? = null
    /**
     * Last seen download state per region id, read and replaced by DownloadProgressWarmObserver to
     * spot transitions into PREPARING_OFFLINE_DISPLAY.
     */
    internal var lastDownloadStates: Map<Int, OfflineDownloadState> = emptyMap()

    /** Current download progress by region id. */
    val downloadProgress: StateFlow<Map<Int, OfflineDownloadProgress>> =
        session.downloadTasks
            .map { tasks -> RegionalOfflineDownload.downloadProgressMap(tasks) }
            .stateIn(clientScope, SharingStarted.Eagerly, emptyMap())

    /**
     * Optional host hook for foregrounding downloads (e.g. startForegroundService + notification).
     *
     * Call from the main thread.
     */
    @MainThread
    fun setDownloadForegroundHook(hook: DownloadForegroundHook?) {
        session.setForegroundDownloadHook(hook)
    }

    /**
     * Binds the download map engine and warms display tiles whenever [owner] is resumed on the
     * download screen. Call [beginDownloadPage] from `Activity.onCreate` and [endDownloadPage]
     * from `onDestroy`.
     *
     * Call from the **main thread**.
     */
    @MainThread
    @JvmOverloads
    fun beginDownloadPage(
        owner: LifecycleOwner,
        savedInstanceState: Bundle? = null,
    ) {
        // Tears down any earlier page first, so a second call replaces the previous page session
        // instead of stacking them.
        endDownloadPage()
        // onStop cancels both page jobs so preparing and warming stop while the screen is not
        // visible; onDestroy only drops the field reference.
        val pageSession = DownloadPageSession(
            owner = owner,
            savedInstanceState = savedInstanceState,
            onPrepare = { runDownloadPagePrepare() },
            onStop = {
                downloadPagePrepareJob?.cancel()
                downloadPagePrepareJob = null
                displayWarmJob?.cancel()
                displayWarmJob = null
            },
            onDestroy = { downloadPageSession = null },
        )
        downloadPageSession = pageSession
        // The field is assigned before start so that an onPrepare callback, which reads
        // downloadPageSession, finds this session.
        pageSession.start()
        // No-op if the collector is already active, so repeated page begins reuse one observer.
        ensureDownloadProgressWarmObserver()
        // Covers an owner that is already resumed when the page begins; the active-job guard in
        // runDownloadPagePrepare keeps this from running two prepare jobs at once.
        if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            runDownloadPagePrepare()
        }
    }

    /**
     * Tears down the download-page engine. Prefer this in `onDestroy` if you cannot call
     * [beginDownloadPage] with the Activity lifecycle.
     */
    @MainThread
    fun endDownloadPage() {
        downloadPageSession?.stop()
        downloadPageSession = null
    }

    /**
     * Runs on IO: preview resources must be ready first, then region detail and its JSON are
     * fetched, then the start is handed to the main thread; mapCatching turns an exception from
     * that step into a failed Result.
     */
    suspend fun download(regionId: Int, clearBefore: Boolean = false): Result<Unit> =
        withContext(Dispatchers.IO) {
        // return@withContext exits the whole IO block with the failure, so no region detail is
        // fetched when preview resources cannot be made ready.
        ensurePreviewResourcesBeforeDownload().onFailure { return@withContext Result.failure(it) }
        session.fetchRegionDetailWithJson(regionId).mapCatching { (row, json) ->
            // The region download is started on the main thread.
            withContext(Dispatchers.Main) {
                downloadRegionOnMain(
                    this@RegionalOfflineClient,
                    regionId,
                    row,
                    json,
                    clearBefore,
                )
            }
        }
    }

    /** Call from the main thread. */
    @MainThread
    fun controlDownload(regionId: Int, action: DownloadAction) {
        // Each action maps to exactly one session call; DELETE removes the installed region rather
        // than a queue entry.
        when (action) {
            DownloadAction.PAUSE -> session.pauseDownload(regionId)
            DownloadAction.RESUME -> session.resumeDownload(regionId)
            DownloadAction.CANCEL -> session.cancelDownload(regionId)
            DownloadAction.DELETE -> session.deleteRegion(regionId)
        }
    }

    /**
     * True as soon as at least one installed region has a manifest database path.
     */
    fun hasInstalledOfflineRegions(): Boolean =
        session.manifestDbPathsForAllInstalled().isNotEmpty()

    /**
     * Any exception inside, including a failed catalog fetch surfaced by getOrThrow, becomes a
     * failed Result instead of a partial snapshot.
     */
    suspend fun queryRegions(): Result<OfflineRegionSnapshot> = withContext(Dispatchers.IO) {
        runCatching {
            // Offline, the catalog is empty, but installed regions and resource flags are still
            // reported.
            val hasNetwork = NetworkConnectivity.hasInternet(appContext)
            val catalog =
                if (hasNetwork) {
                    session.fetchRegionList().getOrThrow().second
                } else {
                    emptyList()
                }
            val installed = session.listInstalledRegions()
            val resources = previewResourceStatus()
            OfflineRegionSnapshot(
                catalog,
                installed,
                resources.ambientReady,
                resources.displayReady,
                resources.stylesReady,
            )
        }
    }

    /**
     * Recomputed on every call; callers in this class each take a fresh snapshot instead of
     * sharing a cached one.
     */
    fun previewResourceStatus(): PreviewResourceStatus =
        PreviewResourceReadiness.refreshStatus(appContext, session.dataSourceId)

    // --- Host UI sync bridge helpers ---

    fun listInstalledRegions(): List<InstalledRegionSummary> =
        session.listInstalledRegions()

    fun loadOfflineDetail(regionId: Int): Pair<RegionDetail, String> =
        session.loadOfflineDetail(regionId)

    fun queueRecordFor(regionId: Int): DownloadTaskRecord? =
        session.queueRecordFor(regionId)

    fun setActiveDataSource(dataSourceId: Int) {
        session.setActiveDataSource(dataSourceId)
    }

    suspend fun fetchRegionDetailWithJson(regionId: Int): Result<Pair<RegionDetail, String>> =
        session.fetchRegionDetailWithJson(regionId)

    /**
     * Records that the preview style [styleName] finished loading on the host map and logs the
     * readiness summary.
     */
    @MainThread
    fun notifyPreviewStyleLoaded(styleName: String) {
        // The style load is recorded first so the readiness summary logged next already includes
        // it; the log tag carries the style name.
        PreviewResourceReadiness.recordPreviewStyleLoaded(
            appContext,
            styleName,
            session.dataSourceId,
        )
        PreviewResourceDiagnostics.logReadinessSummary(
            appContext,
            session.dataSourceId,
            "notifyPreviewStyleLoaded:$styleName",
        )
    }

    /**
     * Downloads nothing and never fails; it wraps the current resource status in a success Result.
     */
    suspend fun prepareOfflineDisplay(): Result<PreviewResourceStatus> =
        Result.success(previewResourceStatus())

    /**
     * Binds preview to [mapView] for the lifetime of [owner] (typically your Activity or Fragment).
     * Unbinds automatically when [owner] is destroyed — no bind/unbind calls in host code.
     *
     * Call from the **main thread**.
     */
    @MainThread
    fun bindPreview(
        owner: LifecycleOwner,
        mapView: MapView,
        onReady: (GarvevelMap) -> Unit,
        onError: ((OfflineRegionError) -> Unit)? = null,
    ) {
        // Registering first replaces any observer on an earlier owner, so only the latest owner's
        // destroy unbinds the preview.
        registerPreviewLifecycle(owner)
        bindPreviewInternal(mapView, onReady, onError)
    }

    /**
     * Binds preview using [OfflinePreviewCallback]. Unbinds with [owner].
     *
     * Call only from the main thread.
     */
    @MainThread
    fun bindPreview(
        owner: LifecycleOwner,
        mapView: MapView,
        callback: OfflinePreviewCallback,
    ) {
        // Adapts the callback interface to the lambda overload through method references.
        bindPreview(
            owner = owner,
            mapView = mapView,
            onReady = callback::onPreviewReady,
            onError = callback::onPreviewError,
        )
    }
    /**
     * Moves the camera of [map] to the installed region [regionId].
     * Call only from the main thread.
     */
    @MainThread
    fun focusPreviewRegion(map: GarvevelMap, regionId: Int): Boolean =
        RegionCameraHelper.focusInstalledRegion(session, map, regionId)

    /** Releases the active preview session. */
    @MainThread
    fun unbindPreview() {
        // Passes the current session, which may be null, and then clears it, so a second call
        // passes null.
        PreviewSessionBinder.unbind(session, boundPreview)
        boundPreview = null
    }

    private fun registerPreviewLifecycle(owner: LifecycleOwner) {
        // Only one owner is observed at a time; the previous observer is removed before the new
        // owner is stored.
        clearPreviewLifecycleObserver()
        previewOwner = owner
        previewLifecycleObserver =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) {
                    // Destroy both releases the preview and detaches the observer, so later events
                    // on this owner do nothing here.
                    unbindPreview()
                    clearPreviewLifecycleObserver()
                }
            }.also { owner.lifecycle.addObserver(it) }
    }

    private fun clearPreviewLifecycleObserver() {
        previewLifecycleObserver?.let { observer ->
            previewOwner?.lifecycle?.removeObserver(observer)
        }
        previewLifecycleObserver = null
        previewOwner = null
    }

    private fun bindPreviewInternal(
        mapView: MapView,
        onReady: (GarvevelMap) -> Unit,
        onError: ((OfflineRegionError) -> Unit)?,
    ) {
        // On the main thread this starts inline and the bind itself also happens on main, so
        // boundPreview and bindGeneration are only mutated there.
        clientScope.launch {
            PreviewResourceDiagnostics.logReadinessSummary(
                appContext,
                session.dataSourceId,
                "bindPreview",
            )
            val resources = previewResourceStatus()
            val hasNetwork = NetworkConnectivity.hasInternet(appContext)
            PreviewAmbientAudit.log(
                appContext,
                session.dataSourceId,
                "bindPreview start online=$hasNetwork stylesReady=${resources.stylesReady} " +
                    "downloadReady=${resources.downloadReady} displayReady=${resources.displayReady}",
            )
            // Offline, at most one readiness error is reported (AMBIENT before DISPLAY_WARM), but
            // binding stops only when styles are not ready. Example: offline, downloadReady=false,
            // stylesReady=true reports AMBIENT and then still binds.
            if (!hasNetwork) {
                when {
                    !resources.downloadReady ->
                        onError?.invoke(
                            OfflineRegionError.StyleNotCached(
                                OfflineRegionError.StyleNotReadyReason.AMBIENT,
                            ),
                        )
                    !resources.displayReady ->
                        onError?.invoke(
                            OfflineRegionError.StyleNotCached(
                                OfflineRegionError.StyleNotReadyReason.DISPLAY_WARM,
                                "Offline display warm incomplete. Open the download list while online to finish preparing regions.",
                            ),
                        )
                }
                if (!resources.stylesReady) {
                    PreviewAmbientAudit.log(
                        appContext,
                        session.dataSourceId,
                        "bindPreview blocked stylesReady=false online=false",
                    )
                    return@launch
                }
            }
            // Releases the previous preview before the new generation is taken, so the old session
            // never overlaps the new one.
            unbindPreview()
            // Taken before the installed-region check, so even an attempt that then fails with
            // NoInstalledRegions invalidates callbacks from earlier binds.
            val generation = ++bindGeneration
            val dbPaths = session.manifestDbPathsForAllInstalled()
            // With nothing installed, the error is reported and boundPreview stays null after the
            // unbind above.
            if (dbPaths.isEmpty()) {
                PreviewAmbientAudit.log(
                    appContext,
                    session.dataSourceId,
                    "bindPreview blocked noInstalledRegions",
                )
                onError?.invoke(OfflineRegionError.NoInstalledRegions())
                return@launch
            }
            PreviewAmbientAudit.log(
                appContext,
                session.dataSourceId,
                "bindPreview binding dbCount=${dbPaths.size} online=$hasNetwork",
                dbPaths,
            )
            // Both isStale and the onReady wrapper compare the captured generation with the
            // current one, so only the newest bind reaches the host's onReady.
            boundPreview = PreviewSessionBinder.bind(
                session = session,
                mapView = mapView,
                dbPaths = dbPaths,
                generation = generation,
                isStale = { generation != bindGeneration },
                onReady = { map ->
                    if (generation == bindGeneration) {
                        onReady(map)
                    }
                },
                onError = onError,
            )
        }
    }

    private fun ensureDownloadProgressWarmObserver() {
        if (downloadProgressWarmJob?.isActive == true) return
        downloadProgressWarmJob = clientScope.launch {
            // StateFlow collection is sequential and conflated: while one emission's warm run is
            // suspended, intermediate progress maps are skipped and only the latest is delivered
            // next.
            downloadProgress.collect { progressMap ->
                val mapView = downloadPageSession?.engineMapView ?: return@collect
                // Picks regions not yet display-warmed whose state allows warming after the cache
                // download. Example: region 5 eligible and unwarmed, region 7 already warmed,
                // gives {5}.
                val warmable = progressMap.values
                    .filter {
                        !session.isRegionDisplayWarmed(it.regionId) &&
                            DownloadOrchestrator.canWarmDisplayAfterCacheDownload(it.state)
                    }
                    .map { it.regionId }
                    .toSet()
                if (warmable.isEmpty()) return@collect
                // Queueing happens before the network check, so regions found offline stay pending
                // for schedulePendingDisplayWarm to handle later.
                DownloadOrchestrator.enqueueDisplayWarm(session.dataSourceId, warmable)
                if (!NetworkConnectivity.hasInternet(appContext)) return@collect
                val status = previewResourceStatus()
                // Warms here only when download resources are ready and the display is not yet
                // ready.
                if (!status.downloadReady || status.displayReady) return@collect
                PreviewDisplayWarmCoordinator.runPendingDisplayWarm(
                    context = appContext,
                    mapView = mapView,
                    dataSourceId = session.dataSourceId,
                )
            }
        }
    }

    /**
     * Needs a live page session with an engine map view and no prepare job already running.
     */
    private fun runDownloadPagePrepare() {
        val pageSession = downloadPageSession ?: return
        val mapView = pageSession.engineMapView ?: return
        if (downloadPagePrepareJob?.isActive == true) return
        downloadPagePrepareJob = clientScope.launch {
            // Offline, the prepare does nothing; it runs again on the next resume.
            if (!NetworkConnectivity.hasInternet(appContext)) return@launch
            // Its Result is not checked; display warming is scheduled either way.
            ensureDownloadPreviewReady(mapView)
            schedulePendingDisplayWarm(mapView)
        }
    }

    private suspend fun ensureDownloadPreviewReady(mapView: MapView): Result<Unit> =
        PreviewResourceDownloader.ensureDownloadPreviewReady(
            context = appContext,
            dataSourceId = session.dataSourceId,
            mapView = mapView,
        )

    /**
     * Skips when a warm is already running, when nothing is pending and the display is ready, or
     * when offline. Example: empty pending list with displayReady=false still launches a warm.
     */
    internal fun schedulePendingDisplayWarm(mapView: MapView) {
        if (displayWarmJob?.isActive == true) return
        val pending = DownloadOrchestrator.pendingDisplayWarmRegionIds(session.dataSourceId)
        val status = previewResourceStatus()
        if (pending.isEmpty() && status.displayReady) return
        if (!NetworkConnectivity.hasInternet(appContext)) return

        displayWarmJob = clientScope.launch {
            PreviewDisplayWarmCoordinator.runPendingDisplayWarm(
                context = appContext,
                mapView = mapView,
                dataSourceId = session.dataSourceId,
            )
        }
    }

    /**
     * Returns early once resources are download-ready; otherwise it needs internet and an active
     * page map view, and the thrown messages become the failure returned to download().
     */
    private suspend fun ensurePreviewResourcesBeforeDownload(): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                val status = previewResourceStatus()
                if (status.downloadReady) {
                    Timber.tag(TAG).d(
                        "ensurePreviewResourcesBeforeDownload: already downloadReady ds=%d displayReady=%s",
                        session.dataSourceId,
                        status.displayReady,
                    )
                    return@runCatching
                }
                if (!NetworkConnectivity.hasInternet(appContext)) {
                    throw IllegalStateException(
                        "Connect to the internet on the download page before downloading a region.",
                    )
                }
                val mapView =
                    downloadPageSession?.engineMapView
                        ?: throw IllegalStateException(
                            "Call beginDownloadPage on the download screen while online, then retry download.",
                        )
                // The resource download through the page's map view is performed on the main
                // thread.
                withContext(Dispatchers.Main) {
                    downloadPreviewResourcesOnMain(this@RegionalOfflineClient, mapView)
                }
            }
        }

    companion object {
        /**
         * Log tag used with Timber in this class.
         */
        private const val TAG = "RegionalOfflineRelease"
    }
}

/**
 * Flow adapter that converts each map emitted by source through DownloadProgressMapCollector.
 */
private class DownloadProgressMapFlow(
    private val source: Flow<Map<Int, DownloadProgress>>
) : Flow<Map<Int, OfflineDownloadProgress>> {
    override suspend fun collect(collector: FlowCollector<Map<Int, OfflineDownloadProgress>>) {
        source.collect(DownloadProgressMapCollector(collector))
    }
}

internal class DownloadProgressMapCollector(
    private val downstream: FlowCollector<Map<Int, OfflineDownloadProgress>>
) : FlowCollector<Map<Int, DownloadProgress>> {
    override suspend fun emit(value: Map<Int, DownloadProgress>) {
        // Keeps the region id keys and converts each value with OfflineDownloadProgress.from.
        downstream.emit(value.mapValues { OfflineDownloadProgress.from(it.value) })
    }
}

/**
 * Collector that schedules display warming when a region newly enters PREPARING_OFFLINE_DISPLAY.
 */
private class DownloadProgressWarmObserver(
    private val client: RegionalOfflineClient
) : FlowCollector<Map<Int, OfflineDownloadProgress>> {

    override suspend fun emit(value: Map<Int, OfflineDownloadProgress>) {
        val states = value.mapValues { it.value.state }
        // Only transitions count. Example: previous {3: PREPARING_OFFLINE_DISPLAY}, current {3:
        // PREPARING_OFFLINE_DISPLAY, 4: PREPARING_OFFLINE_DISPLAY} gives {4}.
        val preparing = states.filter { (regionId, state) ->
            state == OfflineDownloadState.PREPARING_OFFLINE_DISPLAY &&
                client.lastDownloadStates[regionId] != OfflineDownloadState.PREPARING_OFFLINE_DISPLAY
        }.keys
        // Stored before the early return, so every emission becomes the baseline for the next
        // comparison.
        client.lastDownloadStates = states
        if (preparing.isEmpty()) return
        // Scheduling only happens while a download page with an engine map view exists.
        client.downloadPageSession?.engineMapView?.let(client::schedulePendingDisplayWarm)
    }
}

/**
 * Adapts an OfflinePreviewCallback to the ready lambda type.
 */
private class BindPreviewOnReady(
    private val callback: OfflinePreviewCallback
) : (GarvevelMap) -> Unit {
    override fun invoke(map: GarvevelMap) {
        callback.onReady(map)
    }
}

/**
 * Adapts an OfflinePreviewCallback to the error lambda type.
 */
private class BindPreviewOnError(
    private val callback: OfflinePreviewCallback
) : (OfflineRegionError) -> Unit {
    override fun invoke(error: OfflineRegionError) = callback.onError(error)
}

private suspend fun ensurePreviewResources(
    client: RegionalOfflineClient,
    mapView: MapView
) {
    // getOrThrow turns a failed Result into a thrown exception for the caller.
    client.ensureDownloadPreviewReady(mapView).getOrThrow()
}

private suspend fun enqueueRegionDownload(
    client: RegionalOfflineClient,
    regionId: Int,
    detail: RegionDetail,
    json: String,
    clearBefore: Boolean
) {
    // Hands the fetched detail, its JSON and the clear flag to the session's download queue.
    client.session.enqueueDownload(regionId, detail, json, clearBefore)
}
