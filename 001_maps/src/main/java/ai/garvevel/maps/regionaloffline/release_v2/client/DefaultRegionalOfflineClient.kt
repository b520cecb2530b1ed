/*
 * Exposes the regional offline session through the public client API. Internal session models are
 * converted to public ones through ClientModelMappers, and download and control calls are routed
 * into the session. Installed tile paths are kept in step with install, connectivity and
 * download-page events. One main-thread scope with a SupervisorJob holds the download progress
 * StateFlow and the listener fan-out. The init block assigns hooks on the shared
 * DownloadOrchestrator, so a later client overwrites them. The small classes at the end wrap
 * progress mapping and single suspend actions for the client.
 */
package ai.garvevel.maps.regionaloffline.release_v2.client

import ai.garvevel.maps.core.GarvevelMap
import ai.garvevel.maps.regionaloffline.release_v2.internal.AmbientBundleEnsureCoordinator
import ai.garvevel.maps.regionaloffline.release_v2.internal.AmbientDownloadPageSession
import ai.garvevel.maps.regionaloffline.release_v2.internal.DownloadOrchestrator
import ai.garvevel.maps.regionaloffline.release_v2.internal.DownloadProgress
import ai.garvevel.maps.regionaloffline.release_v2.internal.NetworkConnectivity
import ai.garvevel.maps.regionaloffline.release_v2.internal.RegionDetail
import ai.garvevel.maps.regionaloffline.release_v2.internal.RegionalOfflineSession
import ai.garvevel.maps.regionaloffline.release_v2.preview.OfflineEngineRegistry
import ai.garvevel.maps.regionaloffline.release_v2.preview.RegionCameraHelper
import ai.garvevel.maps.regionaloffline.release_v2.resources.PreviewResourceReadiness

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner

import java.util.concurrent.CopyOnWriteArraySet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * The session, appContext and config are fixed for the client's lifetime, and every data-source
 * check reads session.dataSourceId at the moment it is needed.
 */
internal class DefaultRegionalOfflineClient(
    internal val session: RegionalOfflineSession,
    internal val appContext: Context,
    private val config: RegionalOfflineConfig,
) : RegionalOfflineClient {

    /**
     * With SupervisorJob, one failed child such as a sync or a listener fan-out does not cancel
     * its siblings. Main.immediate runs a launch at once when the caller is already on the main
     * thread.
     */
    private val clientScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Lets syncRegionalTilePaths move work onto the main thread when it is called from another
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * onImportComplete compares against the session's current data source when the callback fires,
     * so imports for any other source cause no sync.
     */
    private val ambientEnsure = AmbientBundleEnsureCoordinator(
        appContext = appContext,
        configProvider = { config },
        dataSourceId = { session.dataSourceId },
        scope = clientScope,
        onImportComplete = { installedDataSourceId ->
            if (installedDataSourceId == session.dataSourceId) {
                clientScope.launch { syncRegionalTilePaths("ambientInstall") }
            }
        },
    )

    /**
     * Holds the single open download page, or null when none is open. The onDestroy callback and
     * endDownloadPage both clear it.
     */
    private var downloadPageSession: AmbientDownloadPageSession? = null

    /**
     * A copy-on-write set lets listeners be added or removed while a progress value is being
     * delivered. Adding the same listener twice keeps only one entry.
     */
    internal val downloadProgressListeners = CopyOnWriteArraySet<OfflineDownloadProgressListener>()

    // Per-region progress derived from the session's download task queue.
    override val downloadProgress: StateFlow<Map<Int, OfflineDownloadProgress>> =
        ProgressMappingFlow(session.downloadTasks)
            .stateIn(
                clientScope,
                SharingStarted.Eagerly,
                emptyMap(),
            )

    /**
     * Called on the main thread, this syncs synchronously. Otherwise it posts the sync and returns
     * before the sync runs. The reason is only a label passed through to the registry.
     */
    internal fun syncRegionalTilePaths(reason: String = "sync") {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            syncRegionalTilePathsOnMain(reason)
        } else {
            mainHandler.post { syncRegionalTilePathsOnMain(reason) }
        }
    }

    @MainThread
    internal fun syncRegionalTilePathsOnMain(reason: String) {
        // The active data source is set before the tile paths are resynced, and both calls use the
        // same session.dataSourceId.
        DownloadOrchestrator.setActiveDataSource(session.dataSourceId)
        OfflineEngineRegistry.syncInstalledTilePaths(appContext, reason)
    }

    /**
     * Property initializers above run before this block, so ambientEnsure and downloadProgress
     * already exist when the hooks and the collector use them.
     */
    init {
        // The orchestrator's download gate delegates to the coordinator's awaitReadyForDownload.
        DownloadOrchestrator.ambientDownloadGate = { ambientEnsure.awaitReadyForDownload() }
        // After a tile-server change the ensure status answers for the data source now in use.
        RegionalOfflineTileServerListeners.add { ambientEnsure.refreshStatusFromMarker() }
        // Only an install change for this session's data source triggers a sync, so a change for
        // any other source is ignored.
        DownloadOrchestrator.onOfflineInstallChanged = { installedDataSourceId ->
            if (installedDataSourceId == session.dataSourceId) {
                clientScope.launch { syncRegionalTilePaths("offlineInstallChanged") }
            }
        }
        DownloadOrchestrator.onConnectivityChanged = {
            clientScope.launch { syncRegionalTilePaths("connectivityChanged") }
        }
        // Runs the first sync at construction, or posts it to the main thread if the client is
        // built elsewhere.
        syncRegionalTilePaths("clientInit")
        // StateFlow skips values equal to the previous one, so listeners get only changed maps.
        // runCatching keeps one throwing listener from stopping the others or ending the
        // collection.
        clientScope.launch {
            downloadProgress.collect { progress ->
                downloadProgressListeners.forEach { listener ->
                    runCatching { listener.onDownloadProgress(progress) }
                }
            }
        }
    }

    override val previewBundleImportStatus: StateFlow<PreviewBundleImportStatus> =
        ambientEnsure.status

    /**
     * Returns a snapshot of the same status that the StateFlow property exposes.
     */
    override fun previewBundleImportStatus(): PreviewBundleImportStatus =
        ambientEnsure.status.value

    @MainThread
    override fun setDownloadForegroundHook(hook: DownloadForegroundHook?) {
        session.setForegroundDownloadHook(hook)
    }

    @MainThread
    override fun beginDownloadPage(owner: LifecycleOwner, savedInstanceState: Bundle?) {
        // Closes any earlier page first, so at most one AmbientDownloadPageSession exists and the
        // coordinator sees a close before the new open.
        endDownloadPage()
        val pageSession = AmbientDownloadPageSession(
            owner = owner,
            onResume = {
                syncRegionalTilePaths("downloadPageResume")
                ambientEnsure.onDownloadPageResumed()
            },
            onDestroy = {
                downloadPageSession = null
                ambientEnsure.onDownloadPageClosed()
            },
        )
        // The field is set before start() so that the onDestroy callback can clear it if the page
        // ends.
        downloadPageSession = pageSession
        pageSession.start()
        ambientEnsure.onDownloadPageOpened()
    }

    @MainThread
    override fun endDownloadPage() {
        // This is safe to call with no page open: stop is skipped, but the coordinator is still
        // told that the page closed.
        downloadPageSession?.stop()
        downloadPageSession = null
        ambientEnsure.onDownloadPageClosed()
    }

    /**
     * With no internet the catalog is an empty list, but installed regions and preview readiness
     * are still reported. A failed fetch turns the whole snapshot into a failure.
     */
    override suspend fun queryRegions(): Result<OfflineRegionSnapshot> = withContext(Dispatchers.IO) {
        runCatching {
            val catalog = if (NetworkConnectivity.hasInternet(appContext)) {
                fetchRegionList().getOrThrow()
            } else {
                emptyList()
            }
            val installed = session.listInstalledRegions().map { ClientModelMappers.toPublic(it) }
            val preview = offlinePreviewResourceStatus()
            OfflineRegionSnapshot(
                catalog = catalog,
                installed = installed,
                previewStylesReady = preview.previewStylesReady,
                displayReady = preview.displayReady,
                canBindOfflineMap = preview.canBindOfflineMap,
            )
        }
    }

    /**
     * The session returns a pair, and only its second part, the item list, is mapped. A failure
     * passes through unchanged.
     */
    override suspend fun fetchRegionList(): Result<List<OfflineCatalogItem>> =
        withContext(Dispatchers.IO) {
            session.fetchRegionList().map { (_, list) ->
                list.map { ClientModelMappers.toPublic(it) }
            }
        }

    override fun offlinePreviewResourceStatus(): OfflinePreviewResourceStatus =
        ClientModelMappers.toPublic(
            PreviewResourceReadiness.refreshStatus(appContext, session.dataSourceId)
        )

    /**
     * Any installed region with a manifest database path counts, so an empty path list means
     * false.
     */
    override fun hasInstalledOfflineRegions(): Boolean =
        session.manifestDbPathsForAllInstalled().isNotEmpty()

    override fun listInstalledRegions(): List<OfflineInstalledRegion> =
        session.listInstalledRegions().map { ClientModelMappers.toPublic(it) }

    override fun loadOfflineDetail(regionId: Int): OfflineRegionDetailResult {
        // The parsed detail and its raw JSON are passed to the mapper together.
        val (detail, detailJson) = session.loadOfflineDetail(regionId)
        return ClientModelMappers.toPublic(detail, detailJson)
    }

    override fun queueRecordFor(regionId: Int): OfflineQueueRecord? =
        session.queueRecordFor(regionId)?.let { ClientModelMappers.toPublic(it) }

    override suspend fun fetchRegionDetail(regionId: Int): Result<OfflineRegionDetailResult> =
        withContext(Dispatchers.IO) {
            session.fetchRegionDetailWithJson(regionId).map { (detail, json) ->
                ClientModelMappers.toPublic(detail, json)
            }
        }

    /**
     * The region detail is fetched on the IO dispatcher and the download is enqueued on Main. Any
     * thrown error becomes OfflineRegionError.from(it), and success is reported as Unit.
     */
    override suspend fun download(regionId: Int, clearBefore: Boolean): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                val (detail, detailJson) = session.fetchRegionDetailWithJson(regionId).getOrThrow()
                withContext(Dispatchers.Main) {
                    // DownloadEnqueue is invoked right away with the withContext scope, so the
                    // enqueue finishes before download returns.
                    DownloadEnqueue(this@DefaultRegionalOfflineClient, regionId, detail, detailJson, clearBefore)(this)
                }
            }.fold(
                onSuccess = { Result.success(Unit) },
                onFailure = { Result.failure(OfflineRegionError.from(it)) },
            )
        }

    @MainThread
    override fun controlDownload(regionId: Int, action: DownloadAction) {
        // The when statement maps each action to exactly one session call: for example, PAUSE on
        // region 5 calls pauseDownload(5).
        when (action) {
            DownloadAction.PAUSE -> session.pauseDownload(regionId)
            DownloadAction.RESUME -> session.resumeDownload(regionId)
            DownloadAction.CANCEL -> session.cancelDownload(regionId)
            DownloadAction.DELETE -> session.deleteRegion(regionId)
        }
    }

    @MainThread
    override fun focusPreviewRegion(map: GarvevelMap, regionId: Int): Boolean =
        RegionCameraHelper.focusInstalledRegion(session, map, regionId)

    @MainThread
    override fun addDownloadProgressListener(listener: OfflineDownloadProgressListener) {
        downloadProgressListeners.add(listener)
        // The new listener gets the current map at once, which is emptyMap before the first queue
        // emission, rather than waiting for the next change.
        listener.onDownloadProgress(downloadProgress.value)
    }

    @MainThread
    override fun removeDownloadProgressListener(listener: OfflineDownloadProgressListener) {
        downloadProgressListeners.remove(listener)
    }
}

/**
 * A cold flow: each collection subscribes to the source again and maps every emitted task map.
 */
internal class ProgressMappingFlow(private val source: Flow<Map<Int, DownloadProgress>>) : Flow<Map<Int, OfflineDownloadProgress>> {
    override suspend fun collect(collector: FlowCollector<Map<Int, OfflineDownloadProgress>>) {
        source.collect(ProgressMappingCollector(collector))
    }
}

internal class ProgressMappingCollector(private val downstream: FlowCollector<Map<Int, OfflineDownloadProgress>>) : FlowCollector<Map<Int, DownloadProgress>> {
    override suspend fun emit(value: Map<Int, DownloadProgress>) {
        // Keys are kept and values are converted, so {3: p} becomes {3:
        // OfflineDownloadProgress.from(p)}.
        downstream.emit(value.mapValues { OfflineDownloadProgress.from(it.value) })
    }
}

internal class TarInstallSync(private val client: DefaultRegionalOfflineClient) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        client.syncRegionalTilePaths("tarInstall")
    }
}

internal class ConnectivityChangedFallback(private val client: DefaultRegionalOfflineClient) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Passes connectivityChanged as the reason label when updating the registry's fallback
        // flag.
        OfflineEngineRegistry.updateFallbackFlag(client.appContext, "connectivityChanged")
    }
}

internal class ProgressListenerCollector(private val client: DefaultRegionalOfflineClient) : FlowCollector<Map<Int, OfflineDownloadProgress>> {
    override suspend fun emit(value: Map<Int, OfflineDownloadProgress>) {
        // Returns early when no listener is registered and otherwise calls each listener in turn
        // with the same map.
        if (client.downloadProgressListeners.isEmpty()) return
        client.downloadProgressListeners.forEach { it.onDownloadProgress(value) }
    }
}

internal class AmbientImportSync(private val client: DefaultRegionalOfflineClient) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        client.syncRegionalTilePaths("ambientImport")
    }
}

internal class DownloadEnqueue(
    private val client: DefaultRegionalOfflineClient,
    private val regionId: Int,
    private val detail: RegionDetail,
    private val json: String,
    private val clearBefore: Boolean
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The active data source is set before the enqueue, as in syncRegionalTilePathsOnMain. The
        // scope argument is not used.
        DownloadOrchestrator.setActiveDataSource(client.session.dataSourceId)
        client.session.enqueueDownload(regionId, detail, json, clearBefore)
    }
}
