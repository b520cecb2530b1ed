/*
 * Wraps a regional offline manager behind a lifecycle-aware client that starts, controls and
 * queries region downloads, binds map previews and publishes download progress. Download state
 * flows from the manager's task map through a mapped StateFlow into progress listeners. Binding a
 * download screen installs the style-prefetch host and foreground hook on the manager and
 * registers a lifecycle observer. That observer prefetches preview styles and reconciles downloads
 * on every resume, and it undoes the whole binding on destroy. Preview bindings and progress
 * listeners are each kept one at a time: a new one replaces the last.
 */
package ai.garvevel.maps.regionaloffline.client

import ai.garvevel.maps.core.MapView
import ai.garvevel.maps.core.GarvevelMap
import ai.garvevel.maps.offline.OfflineStylePrefetchHost
import ai.garvevel.maps.regionaloffline.RegionalDownloadProgress
import ai.garvevel.maps.regionaloffline.RegionalOfflineDownloadForegroundHook
import ai.garvevel.maps.regionaloffline.RegionalOfflineManager
import ai.garvevel.maps.regionaloffline.RegionalOfflineNetwork

import android.content.Context

import androidx.annotation.MainThread
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import java.io.Closeable
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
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
 * Legacy Integration v1 client built on [RegionalOfflineManager].
 *
 * @deprecated Use [ai.garvevel.maps.regionaloffline.release.client.RegionalOffline.create].
 */
@Deprecated(
    message = "Legacy Integration v1. Use ai.garvevel.maps.regionaloffline.release.client.RegionalOffline.create() instead.",
    replaceWith = ReplaceWith("RegionalOffline.create(context, config)", "ai.garvevel.maps.regionaloffline.release.client.RegionalOffline"),
    level = DeprecationLevel.WARNING,
)
/**
 * Holds at most one download-screen binding, one preview binding and one progress listener at a
 * time, each replaced whenever a new one is made.
 */
class LegacyRegionalOfflineClient(
    internal val manager: RegionalOfflineManager,
    private val appContext: Context,
) {
    /**
     * Uses a SupervisorJob, so a failing child such as a listener collection does not cancel the
     * shared progress StateFlow that also runs here.
     */
    private val clientScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * These four fields are set together by bindDownloadLifecycleInternal and cleared together by
     * detachDownloadScreen.
     */
    private var downloadScreenOwner: LifecycleOwner? = null
    private var downloadScreenObserver: LifecycleEventObserver? = null
    private var downloadScreenScope: CoroutineScope? = null
    private var stylePrefetchJob: Job? = null
    private var boundPreview: BoundPreview? = null
    /**
     * Holds the job of the single active progress listener, so a later registration can cancel the
     * earlier one.
     */
    private val progressObservation = AtomicReference<Job?>(null)

    /**
     * Eagerly starts collecting the manager's tasks when the client is built, holding emptyMap
     * until the first upstream value. For example, a task map {3 to state} becomes {3 to
     * fromState(state)}.
     */
    val downloadProgress: StateFlow<Map<Int, OfflineDownloadProgress>> =
        manager.downloadTasks
            .map { tasks -> tasks.mapValues { (_, state) -> OfflineDownloadProgress.fromState(state) } }
            .stateIn(clientScope, SharingStarted.Eagerly, emptyMap())

    /**
     * Binds download handling to [lifecycleOwner]: on resume, preview styles are prefetched with [mapView]
     * and downloads are reconciled; on destroy, the binding is released.
     */
    @MainThread
    @JvmOverloads
    fun bindDownloadLifecycle(
        lifecycleOwner: LifecycleOwner,
        mapView: MapView,
        options: DownloadLifecycleOptions = DownloadLifecycleOptions(),
    ) {
        Timber.tag(TAG).i("bindDownloadLifecycle owner=%s", lifecycleOwner::class.java.simpleName)
        bindDownloadLifecycleInternal(lifecycleOwner, mapView, options)
    }

    @Deprecated("Use bindDownloadLifecycle")
    @MainThread
    @JvmOverloads
    fun attachDownloadScreen(
        lifecycleOwner: LifecycleOwner,
        mapView: MapView,
        styleHost: OfflineStylePrefetchHost? = null,
        foregroundHook: RegionalOfflineDownloadForegroundHook? = null,
    ) {
        // The two optional hooks are packed into options; null hooks clear whatever the manager
        // had installed.
        bindDownloadLifecycle(lifecycleOwner, mapView, DownloadLifecycleOptions(styleHost, foregroundHook))
    }

    /**
     * Starts the download for [regionId] on the IO dispatcher, optionally clearing the region first.
     */
    suspend fun download(
        regionId: Int,
        clearBefore: Boolean = false,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
                // Cleaning must happen before starting, so that the new download begins from an
                // empty region.
                if (clearBefore) {
                    manager.cleanRegion(regionId)
                }
                // No map view is bound here. Any exception from cleaning or starting comes back as
                // a failed Result instead of being thrown.
                manager.startDownload(
                    regionId,
                    reconnectAutoResumeEnabled = true,
                    bindMapView = null,
                )
            }
    }

    /**
     * Pauses, resumes, cancels or deletes the download of [regionId].
     */
    @MainThread
    fun controlDownload(regionId: Int, action: DownloadAction) {
        Timber.tag(TAG).i("controlDownload region=%d action=%s", regionId, action)
        // The when covers every DownloadAction. DELETE calls deleteRegion rather than a
        // download-level call.
        when (action) {
            DownloadAction.PAUSE -> manager.pauseDownload(regionId)
            DownloadAction.RESUME -> manager.resumeDownload(regionId)
            DownloadAction.CANCEL -> manager.cancelDownload(regionId)
            DownloadAction.DELETE -> manager.deleteRegion(regionId)
        }
    }

    /**
     * Queries installed regions and, when online, the remote catalog.
     *
     * @return [OfflineRegionSnapshot]; preview-ready flag mirrors [RegionalOfflineManager.isPreviewStylesCached].
     */
    suspend fun queryRegions(): Result<OfflineRegionSnapshot> =
        withContext(Dispatchers.IO) {
            runCatching {
                val remote =
                    if (RegionalOfflineNetwork.hasInternet(appContext)) {
                        // getOrThrow turns a failed fetch into an exception inside runCatching.
                        // Only the second element of the fetched pair is kept.
                        manager.fetchRegionList().getOrThrow().second
                    } else {
                        emptyList()
                    }
                OfflineRegionSnapshot(
                    remote,
                    manager.listInstalledRegions(),
                    manager.isPreviewStylesCached(),
                )
            }.onFailure { Timber.tag(TAG).w(it, "queryRegions failed") }
        }

    /**
     * Binds the offline preview of [regionId] to [mapView], replacing any previous binding.
     *
     * @param onReady invoked when the preview map is ready.
     */
    @MainThread
    @JvmOverloads
    fun bindPreview(
        mapView: MapView,
        regionId: Int,
        onReady: (GarvevelMap) -> Unit,
        onError: ((OfflineRegionError) -> Unit)? = null,
    ) {
        // The previous binding is released first, so no two previews are bound at once.
        unbindPreview()
        // Manifest paths for every installed region are passed, not only those of regionId.
        val manifestDbPaths = manager.manifestDbPathsForAllInstalled()
        boundPreview = RegionalOfflineClientPreview.bind(
            manager = manager,
            mapView = mapView,
            manifestDbPaths = manifestDbPaths,
            regionId = regionId,
            onReady = onReady,
            onError = onError,
        )
    }

    /** Binds the preview, reporting readiness and errors to [callback]. */
    @MainThread
    fun bindPreview(
        mapView: MapView,
        regionId: Int,
        callback: OfflinePreviewCallback,
    ) {
        // Adapts the callback object to the lambda-based overload through method references.
        bindPreview(
            mapView = mapView,
            regionId = regionId,
            onReady = callback::readyCallback,
            onError = callback::errorCallback,
        )
    }

    @MainThread
    fun unbindPreview() {
        // The current binding is passed even when nothing is bound, in which case it is null.
        RegionalOfflineClientPreview.unbind(manager, boundPreview)
        boundPreview = null
    }

    @MainThread
    fun observeDownloadProgress(listener: OfflineDownloadProgressListener): Closeable {
        // Registering a listener cancels the previous listener's collection, so only the newest
        // listener receives updates.
        progressObservation.get()?.cancel()
        val job =
            clientScope.launch {
                // A StateFlow delivers its current value on subscription, so the listener gets the
                // latest map at once and then each change, on the main dispatcher.
                downloadProgress.collect { progress -> listener.onProgress(progress) }
            }
        progressObservation.set(job)
        return Closeable {
            job.cancel()
            // compareAndSet means closing an older handle does not clear a newer listener's job.
            progressObservation.compareAndSet(job, null)
        }
    }

    private fun bindDownloadLifecycleInternal(
        lifecycleOwner: LifecycleOwner,
        mapView: MapView,
        options: DownloadLifecycleOptions,
    ) {
        // Any earlier owner is detached first, so hooks and observers from a previous screen do
        // not linger.
        detachDownloadScreen()
        manager.setStylePrefetchHost(options.styleHost)
        manager.setForegroundDownloadHook(options.foregroundHook)
        downloadScreenOwner = lifecycleOwner
        // A separate scope for this binding lets detach cancel its prefetch work without touching
        // clientScope.
        val scope =
            CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate).also { downloadScreenScope = it }
        val observer =
            LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_RESUME -> {
                        // Cancelling before relaunching keeps repeated resumes from running
                        // overlapping prefetches.
                        stylePrefetchJob?.cancel()
                        stylePrefetchJob =
                            scope.launch {
                                prepareStylesForDownload(mapView)
                            }
                        // Reconciliation runs synchronously on each resume, without waiting for
                        // the prefetch just launched.
                        manager.reconcileDownloadsAfterForeground()
                    }
                    // On destroy the binding removes itself, so callers need not unbind manually.
                    Lifecycle.Event.ON_DESTROY -> detachDownloadScreen()
                    else -> Unit
                }
            }
        downloadScreenObserver = observer
        // If the owner is already resumed, the lifecycle replays events up to its current state,
        // which triggers an immediate prefetch and reconcile.
        lifecycleOwner.lifecycle.addObserver(observer)
    }

    private fun detachDownloadScreen() {
        downloadScreenObserver?.let { observer ->
            downloadScreenOwner?.lifecycle?.removeObserver(observer)
        }
        downloadScreenObserver = null
        downloadScreenOwner = null
        stylePrefetchJob?.cancel()
        stylePrefetchJob = null
        downloadScreenScope?.cancel()
        downloadScreenScope = null
        // Clearing both hooks leaves the manager with none after every detach.
        manager.setStylePrefetchHost(null)
        manager.setForegroundDownloadHook(null)
    }

    internal suspend fun prepareStylesForDownload(mapView: MapView) {
        // Nothing to do once preview styles are cached. Without internet the method also returns
        // quietly, with no error reported.
        if (manager.isPreviewStylesCached()) {
            return
        }
        if (!RegionalOfflineNetwork.hasInternet(mapView.context)) {
            return
        }
        manager.prefetchPreviewStyles(mapView)
    }

    private companion object {
        private const val TAG = "RegionalOfflineClient"
    }
}

/**
 * Wraps each downstream collector in MapProgressCollector, so the internal progress map is
 * converted lazily on every collection.
 */
private class ProgressFlow(
    private val flow: Flow<Map<Int, RegionalDownloadProgress>>
) : Flow<Map<Int, OfflineDownloadProgress>> {
    override suspend fun collect(collector: FlowCollector<Map<Int, OfflineDownloadProgress>>) {
        flow.collect(MapProgressCollector(collector))
    }
}

/**
 * Converts internal progress events into the public progress model.
 */
private class MapProgressCollector(
    private val collector: FlowCollector<Map<Int, OfflineDownloadProgress>>
) : FlowCollector<Map<Int, RegionalDownloadProgress>> {
    override suspend fun emit(value: Map<Int, RegionalDownloadProgress>) {
        // Only the values are converted; region ids stay the same keys.
        collector.emit(value.mapValues { OfflineDownloadProgress.from(it.value) })
    }
}

/**
 * Forwards a ready preview map to the preview callback.
 */
private class PreviewReady(
    private val callback: OfflinePreviewCallback
) : (GarvevelMap) -> Unit {
    override fun invoke(map: GarvevelMap) {
        // Passes the ready map straight to the callback's onReady.
        callback.onReady(map)
    }
}

private class PreviewError(
    private val callback: OfflinePreviewCallback
) : (OfflineRegionError) -> Unit {
    override fun invoke(error: OfflineRegionError) {
        // Passes the error straight to the callback's onError.
        callback.onError(error)
    }
}

/**
 * Adapter that forwards progress updates to the public listener.
 */
private class ProgressCollector(
    private val listener: OfflineDownloadProgressListener
) : FlowCollector<Map<Int, OfflineDownloadProgress>> {
    override suspend fun emit(value: Map<Int, OfflineDownloadProgress>) {
        // Forwards each full progress map to the listener unchanged.
        listener.onProgress(value)
    }
}

/**
 * Lets code outside the class trigger the same cached and online checks before prefetching.
 */
internal suspend fun LegacyRegionalOfflineClient.bindDownloadLifecycleObserverAction(mapView: MapView) {
    prepareStylesForDownload(mapView)
}
