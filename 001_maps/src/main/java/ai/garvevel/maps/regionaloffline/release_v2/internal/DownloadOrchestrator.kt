/*
 * Runs offline region package downloads for each data source and reports their progress. Task
 * records live in an in-memory map keyed by data source and region; that map is mirrored to one
 * disk list per source, and a StateFlow shows progress for the active source only. init must run
 * first: it restores records, starts network monitoring that pauses and resumes work, and
 * schedules queued tasks. Each scheduled job waits on an optional gate, runs the download engine
 * with checkpoint, progress and pause callbacks, and ends as completed, paused or failed. When a
 * job ends, its slot is refilled from the queue and the foreground service may be stopped.
 */
package ai.garvevel.maps.regionaloffline.release_v2.internal

import ai.garvevel.maps.regionaloffline.release_v2.client.DownloadForegroundHook
import android.content.Context
import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import timber.log.Timber

internal object DownloadOrchestrator {
    private const val TAG = "RegionalDownloadOrch"
    /**
     * Applies per data source, because scheduleWorkForSource counts only that source's running
     * jobs, so the total across sources can exceed three.
     */
    private const val MAX_CONCURRENT = 3
    /**
     * Applies per key. With a last publish at 1000 ms, a callback at 1100 ms is skipped and one at
     * 1250 ms publishes, since 250 >= 250.
     */
    private const val PROGRESS_PUBLISH_INTERVAL_MS = 250L

    /**
     * The SupervisorJob keeps one region's failure from cancelling the other region jobs or the
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Whether this is initialized doubles as the "init has run" check in several methods.
     */
    internal lateinit var appContext: Context
    private lateinit var apiClient: RegionalApiClient
    var foregroundHook: DownloadForegroundHook? = null

    /**
     * Invoked with the source id after a region completes or after deleteRegion removes an
     * install.
     */
    var onOfflineInstallChanged: ((dataSourceId: Int) -> Unit)? = null

    /**
     * Invoked from the network monitor callbacks, after the pause or resume pass has run.
     */
    var onConnectivityChanged: ((Boolean) -> Unit)? = null

    /**
     * Suspended on before tar downloads start; a failed result fails the task, or pauses it
     * when a pause was requested meanwhile.
     */
    var ambientDownloadGate: (suspend () -> Result<Unit>)? = null

    /**
     * A task exists exactly while its key is present. cancel and finalizeCompleted remove the key,
     * and runRegion and its callbacks check for presence to detect a cancel.
     */
    internal val records = ConcurrentHashMap<TaskKey, DownloadTaskRecord>()
    /**
     * Holds at most one job per key. The catch paths compare against it to learn whether they
     * still belong to the current job.
     */
    internal val runningJobs = ConcurrentHashMap<TaskKey, Job>()
    /**
     * Set by pause and network loss, cleared by resume and startRegion. It is read by the engine's
     * shouldPause and by runRegion's catch blocks to tell a pause from a cancel or a failure.
     */
    private val pauseRequested = ConcurrentHashMap<TaskKey, AtomicBoolean>()
    /**
     * The time and tar name of the last progress publication, used for throttling; both are
     * cleared when the key's job completes.
     */
    private val progressPublishAt = ConcurrentHashMap<TaskKey, Long>()
    private val progressPublishTar = ConcurrentHashMap<TaskKey, String>()

    /**
     * Keyed by regionId alone, so it only ever holds tasks of activeDataSourceId; switching source
     * rebuilds it from records.
     */
    private val _tasks = MutableStateFlow<Map<Int, DownloadProgress>>(emptyMap())
    val tasks: StateFlow<Map<Int, DownloadProgress>> = _tasks.asStateFlow()

    /**
     * Returns the current value once, without subscribing.
     */
    fun snapshotTasks(): Map<Int, DownloadProgress> = _tasks.value

    /** Active data source for progress UI and download lookup. */
    internal var activeDataSourceId: Int = TileServerDataSource.dataSourceId

    /**
     * Created only on the first init and never replaced.
     */
    private var networkMonitor: DownloadNetworkMonitor? = null

    /**
     * Every call replaces apiClient and runs the migration. Later calls only demote orphaned
     * DOWNLOADING_PACKAGE records and return, without restoring or scheduling. The first call
     * restores records before the monitor starts, so its callbacks act on restored records.
     */
    fun init(context: Context, apiClient: RegionalApiClient) {
        this.apiClient = apiClient
        TileServerDataSourceMigration.migrateIfNeeded(context.applicationContext)
        if (::appContext.isInitialized) {
            reconcileStaleTasks()
            return
        }
        appContext = context.applicationContext
        restoreFromDisk()
        networkMonitor = DownloadNetworkMonitor(
            appContext,
            onOnline = {
                resumeAllPausedByNetwork()
                onConnectivityChanged?.invoke(true)
            },
            onOffline = {
                pauseAllForNetwork()
                onConnectivityChanged?.invoke(false)
            },
        ).also { it.start() }
        scheduleWorkAll()
    }

    /**
     * Ignored before init. Jobs of other sources keep running, but publishIfActive now filters out
     * their updates.
     */
    fun setActiveDataSource(dataSourceId: Int) {
        if (!::appContext.isInitialized) return
        activeDataSourceId = dataSourceId
        refreshPublishedTasks()
    }

    /** Call when the UI returns to the foreground after being backgrounded. */
    fun reconcileAfterForeground() {
        if (!::appContext.isInitialized) return
        reconcileStaleTasks()
        scheduleWorkAll()
    }

    /**
     * Replaces all in-memory records with what is on disk, so it must not be called while jobs
     * depend on their entries. If any row was dropped or normalized, every source is rewritten in
     * the background.
     */
    fun restoreFromDisk() {
        if (!::appContext.isInitialized) return
        records.clear()
        var normalizedAny = false
        for (ds in TileServerDataSource.allDataSourceIds) {
            val list = DownloadQueueStore.read(appContext, ds)
            for (rec in list) {
                // The source id comes from the list the row was read from and overrides the stored
                // field.
                val withDs = rec.copy(dataSourceId = ds)
                if (isOrphanedLegacyWarmRecord(withDs)) {
                    normalizedAny = true
                    continue
                }
                val normalized = normalizeRestoredRecord(withDs)
                // Compares against the state before normalization, so a DOWNLOADING_PACKAGE row
                // that became PAUSED_USER triggers the rewrite.
                if (normalized.state != rec.state) normalizedAny = true
                records[TaskKey(ds, normalized.regionId)] = normalized
            }
        }
        refreshPublishedTasks()
        if (normalizedAny) {
            scope.launch(Dispatchers.IO) { persistAll() }
        }
    }

    /**
     * Looks only in the active data source.
     */
    fun queueRecordFor(regionId: Int): DownloadTaskRecord? =
        records[TaskKey(activeDataSourceId, regionId)]

    /** Transient states are never shown after a cold start. */
    private fun normalizeRestoredRecord(rec: DownloadTaskRecord): DownloadTaskRecord {
        // PREPARING states return to QUEUED and are picked up by scheduling on their own.
        // DOWNLOADING_PACKAGE becomes PAUSED_USER and waits for an explicit resume. Every other
        // state is kept.
        return when (rec.state) {
            DownloadTaskState.PREPARING_GLYPHS,
            DownloadTaskState.PREPARING_OFFLINE_DISPLAY -> rec.copy(
                state = DownloadTaskState.QUEUED,
                lastError = null,
                updatedAt = System.currentTimeMillis(),
            )
            DownloadTaskState.DOWNLOADING_PACKAGE -> rec.copy(
                state = DownloadTaskState.PAUSED_USER,
                lastError = null,
                updatedAt = System.currentTimeMillis(),
            )
            else -> rec
        }
    }

    /** Drop old warm-only rows that were already marked complete. */
    private fun isOrphanedLegacyWarmRecord(rec: DownloadTaskRecord): Boolean =
        rec.state in listOf(
            DownloadTaskState.PREPARING_GLYPHS,
            DownloadTaskState.PREPARING_OFFLINE_DISPLAY,
        ) &&
            rec.completedTarNames.isNotEmpty() &&
            rec.aggregateDownloadedBytes >= rec.totalBytes.coerceAtLeast(1L)

    /**
     * Only keys with no running job are touched, and only DOWNLOADING_PACKAGE ones. They become
     * PAUSED_USER and are persisted synchronously, one source write per record, but they are not
     * requeued.
     */
    private fun reconcileStaleTasks() {
        var changed = false
        records.keys.toList().forEach { key ->
            if (runningJobs.containsKey(key)) return@forEach
            val rec = records[key] ?: return@forEach
            if (rec.state == DownloadTaskState.DOWNLOADING_PACKAGE) {
                val normalized = rec.copy(
                    state = DownloadTaskState.PAUSED_USER,
                    lastError = null,
                    updatedAt = System.currentTimeMillis(),
                )
                saveRecord(normalized, persistDisk = true)
                publishIfActive(
                    key,
                    DownloadTaskState.PAUSED_USER,
                    normalized.aggregateDownloadedBytes,
                    normalized.totalBytes,
                    tar = null,
                    error = null,
                )
                changed = true
            }
        }
        if (changed) {
            Timber.tag(TAG).i("reconcileStaleTasks: normalized orphan active states to PAUSED_USER")
        }
    }

    /**
     * Throws if init has not run. Any existing record for the key is replaced, with progress
     * fields left at the constructor defaults. The task becomes FAILED_STORAGE with nothing
     * scheduled, PAUSED_NETWORK until connectivity returns, or QUEUED and scheduled at once.
     */
    fun enqueue(regionId: Int, detail: RegionDetail, rawJson: String, clearBefore: Boolean, dataSourceId: Int) {
        appContextOrThrow()
        require(dataSourceId == TileServerDataSource.TOMTOM || dataSourceId == TileServerDataSource.NB_MAP_TILE) { "dataSourceId must be 1 or 2" }
        val key = TaskKey(dataSourceId, regionId)
        // Tars of 100 and 250 bytes give 350; an empty tar list gives 1.
        val total = detail.tarList.sumOf { it.tarSize }.coerceAtLeast(1)
        // onFailure is inline, so the return inside it leaves enqueue.
        StorageGuard.checkSpace(appContext, total).onFailure { e ->
            val rec = DownloadTaskRecord(
                regionId = regionId,
                dataSourceId = dataSourceId,
                state = DownloadTaskState.FAILED_STORAGE,
                clearBefore = clearBefore,
                detailJson = rawJson,
                totalBytes = total,
                lastError = e.message,
                updatedAt = System.currentTimeMillis(),
            )
            saveRecord(rec, persistDisk = false)
            publishIfActive(key, DownloadTaskState.FAILED_STORAGE, 0, total, error = e.message)
            return
        }
        val state = DownloadTaskState.QUEUED
        // An offline enqueue is requeued by resumeAllPausedByNetwork once the monitor reports
        // online.
        if (!NetworkConnectivity.hasInternet(appContext)) {
            val pausedRec = DownloadTaskRecord(
                regionId = regionId,
                dataSourceId = dataSourceId,
                state = DownloadTaskState.PAUSED_NETWORK,
                clearBefore = clearBefore,
                detailJson = rawJson,
                totalBytes = total,
                updatedAt = System.currentTimeMillis(),
            )
            saveRecord(pausedRec, persistDisk = false)
            publishIfActive(key, DownloadTaskState.PAUSED_NETWORK, 0, total)
            return
        }
        val rec = DownloadTaskRecord(
            regionId = regionId,
            dataSourceId = dataSourceId,
            state = state,
            clearBefore = clearBefore,
            detailJson = rawJson,
            totalBytes = total,
            updatedAt = System.currentTimeMillis(),
        )
        saveRecord(rec, persistDisk = false)
        publishIfActive(key, state, 0, total)
        scheduleWorkAll()
    }

    /**
     * Targets the active source only. The flag is set before the job is cancelled, so the job's
     * catch block sees it and records a pause. That block runs before invokeOnCompletion removes
     * the job, so markPausedIfCurrent still matches. Without a running job, only QUEUED or
     * DOWNLOADING_PACKAGE records change, and the flag stays set.
     */
    fun pause(regionId: Int) {
        val key = TaskKey(activeDataSourceId, regionId)
        pauseRequested.getOrPut(key) { AtomicBoolean(false) }.set(true)
        val job = runningJobs[key]
        if (job != null) {
            job.cancel()
            return
        }
        val rec = records[key] ?: return
        if (rec.state == DownloadTaskState.QUEUED || rec.state == DownloadTaskState.DOWNLOADING_PACKAGE) {
            val paused = rec.copy(
                state = DownloadTaskState.PAUSED_USER,
                updatedAt = System.currentTimeMillis(),
            )
            saveRecord(paused, persistDisk = true)
            publishIfActive(key, DownloadTaskState.PAUSED_USER, rec.aggregateDownloadedBytes, rec.totalBytes)
        }
    }

    /**
     * Targets the active source. Offline, the task goes to PAUSED_NETWORK; otherwise any state
     * goes to QUEUED with lastError cleared, after a FAILED_STORAGE task passes a new space check.
     */
    fun resume(regionId: Int) {
        appContextOrThrow()
        val dataSourceId = activeDataSourceId
        val key = TaskKey(dataSourceId, regionId)
        pauseRequested.getOrPut(key) { AtomicBoolean(false) }.set(false)
        val rec = records[key]
        if (rec == null) {
            Timber.tag(TAG).w(
                "resume region=%d ds=%d ignored: no queue record",
                regionId,
                dataSourceId,
            )
            return
        }
        if (!NetworkConnectivity.hasInternet(appContext)) {
            val paused = rec.copy(
                state = DownloadTaskState.PAUSED_NETWORK,
                updatedAt = System.currentTimeMillis(),
            )
            saveRecord(paused, persistDisk = true)
            publishIfActive(key, DownloadTaskState.PAUSED_NETWORK, rec.aggregateDownloadedBytes, rec.totalBytes)
            return
        }
        if (rec.state == DownloadTaskState.FAILED_STORAGE) {
            // With totalBytes 350 and 100 downloaded, only 250 bytes are checked.
            val remaining = rec.totalBytes - rec.aggregateDownloadedBytes
            StorageGuard.checkSpace(appContext, remaining).onFailure { e ->
                val err = rec.copy(lastError = e.message, updatedAt = System.currentTimeMillis())
                saveRecord(err, persistDisk = true)
                publishIfActive(key, DownloadTaskState.FAILED_STORAGE, rec.aggregateDownloadedBytes, rec.totalBytes, error = e.message)
                return
            }
        }
        val nextState = DownloadTaskState.QUEUED
        val resumed = rec.copy(state = nextState, lastError = null, updatedAt = System.currentTimeMillis())
        saveRecord(resumed, persistDisk = true)
        publishIfActive(key, nextState, resumed.aggregateDownloadedBytes, resumed.totalBytes)
        Timber.tag(TAG).i(
            "resume region=%d ds=%d state=%s tarIndex=%d completed=%d",
            regionId,
            dataSourceId,
            nextState,
            resumed.currentTarIndex,
            resumed.completedTarNames.size,
        )
        if (nextState == DownloadTaskState.QUEUED) {
            scheduleWorkAll()
        }
    }

    /**
     * The flag is removed so a cancellation is not read as a pause. The job leaves runningJobs
     * before it is cancelled, so its markPausedIfCurrent and the generic catch path write nothing,
     * and the later remove(key, job) does nothing. The record is removed so checkpoints and
     * runRegion's presence checks stop.
     */
    fun cancel(regionId: Int) {
        val key = TaskKey(activeDataSourceId, regionId)
        pauseRequested.remove(key)
        runningJobs.remove(key)?.cancel()
        records.remove(key)
        scope.launch(Dispatchers.IO) {
            persistAll()
        }
        publishRemoveIfActive(regionId)
        maybeStopService()
        scheduleWorkAll()
    }

    fun deleteRegion(regionId: Int) {
        // Captured before cancel, so the install is deleted for the same source the task was
        // cancelled in. This relies on init having run, because appContext is read directly.
        val ds = activeDataSourceId
        cancel(regionId)
        RegionPackageStore.deleteRegionInstall(appContext, regionId, ds)
        onOfflineInstallChanged?.invoke(ds)
    }

    /**
     * A published entry wins because it may carry the current tar name; the fallback built from
     * records has none.
     */
    fun progressFor(regionId: Int): DownloadProgress? {
        _tasks.value[regionId]?.let { return it }
        val rec = records[TaskKey(activeDataSourceId, regionId)] ?: return null
        return DownloadProgress(
            regionId = rec.regionId,
            state = rec.state,
            aggregateDownloadedBytes = rec.aggregateDownloadedBytes,
            totalBytes = rec.totalBytes,
            currentTarName = null,
            lastError = rec.lastError,
        )
    }

    /**
     * Looks across all data sources, not just the active one.
     */
    fun hasResumableTasks(): Boolean = records.values.any {
        it.state == DownloadTaskState.PAUSED_USER ||
            it.state == DownloadTaskState.PAUSED_NETWORK ||
            it.state == DownloadTaskState.FAILED ||
            it.state == DownloadTaskState.FAILED_STORAGE ||
            it.state == DownloadTaskState.QUEUED
    }

    private fun scheduleWorkAll() {
        for (ds in TileServerDataSource.allDataSourceIds) {
            scheduleWorkForSource(ds)
        }
    }

    /**
     * Synchronized so two concurrent calls cannot both claim the same free slots. With 1 running
     * and queued updatedAt values 5, 1, 3 and 2, the two oldest, 1 and 2, are started.
     */
    @Synchronized
    private fun scheduleWorkForSource(dataSourceId: Int) {
        val running = runningJobs.keys.count { it.dataSourceId == dataSourceId }
        if (running >= MAX_CONCURRENT) return
        val queued = records.entries
            .filter { (key, rec) -> key.dataSourceId == dataSourceId && rec.state == DownloadTaskState.QUEUED }
            .sortedBy { it.value.updatedAt }
            .take(MAX_CONCURRENT - running)
        if (queued.isNotEmpty()) {
            // The foreground service is requested before any job is launched.
            foregroundHook?.startForegroundService(appContext)
        }
        for ((key, _) in queued) {
            startRegion(key)
        }
    }

    /**
     * The record passed here is a snapshot; runRegion reads records[key] again when it starts.
     */
    private fun startRegion(key: TaskKey) {
        if (runningJobs.containsKey(key)) return
        val rec = records[key] ?: return
        // Clears a pause left over from an earlier run, so the new job is not stopped at once.
        pauseRequested.getOrPut(key) { AtomicBoolean(false) }.set(false)
        // The job starts only once stored in runningJobs, so its stale-job checks see it;
        // startRegion's containsKey check guards against starting the same key twice.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            runRegion(rec)
        }
        runningJobs[key] = job
        // Runs on success, failure and cancellation alike, freeing the slot and filling it from
        // the queue; a job already replaced by a new download of the key frees nothing.
        job.invokeOnCompletion {
            runningJobs.remove(key, job)
            clearProgressThrottle(key)
            scheduleWorkAll()
            maybeStopService()
        }
        job.start()
    }

    /**
     * Waits until tar downloads may start. A failure from the gate is rethrown, or turned into
     * a pause when one was requested.
     */
    private suspend fun awaitAmbientDownloadReady(key: TaskKey, checkpoint: DownloadTaskRecord) {
        // Without a gate the wait is skipped entirely.
        val gate = ambientDownloadGate
        if (gate == null) {
            Timber.tag(TAG).w(
                "ambientDownloadGate unset; skipping ambient wait region=%d",
                checkpoint.regionId,
            )
            return
        }
        val total = checkpoint.totalBytes.coerceAtLeast(1L)
        // Publishing 0 done is consistent, because the gate is only awaited while nothing has been
        // downloaded. The task reads QUEUED while its job is running; startRegion skips it because
        // the key is in runningJobs.
        publishIfActive(key, DownloadTaskState.QUEUED, 0L, total, tar = null, error = null)
        saveRecord(checkpoint.copy(state = DownloadTaskState.QUEUED), persistDisk = false)
        val ex = gate().exceptionOrNull() ?: return
        // Rethrown so that coroutine cancellation propagates unchanged.
        if (ex is CancellationException) throw ex
        if (pauseRequested[key]?.get() == true) {
            throw DownloadPausedException()
        }
        throw ex
    }

    /**
     * Every outcome is recorded in records and the flow, except an unpaused cancellation, which is
     * rethrown, and a paused or failed job that has been replaced or cancelled.
     */
    private suspend fun runRegion(initial: DownloadTaskRecord) {
        val regionId = initial.regionId
        val dataSourceId = initial.dataSourceId
        val key = TaskKey(dataSourceId, regionId)
        // A launched coroutine always has a Job, so the early return does not happen in practice.
        val job = currentCoroutineContext()[Job] ?: return
        // Picks up changes made between launch and start, such as progress saved by a pause.
        val checkpoint = records[key] ?: initial
        try {
            // A parse failure becomes an IllegalStateException and ends in the generic branch as
            // FAILED.
            val detail = RegionJsonParser.parseDetailResponse(checkpoint.detailJson).getOrElse { e ->
                throw IllegalStateException(e.message ?: "bad detail json")
            }
            val completed = checkpoint.completedTarNames.toMutableSet()
            val tarIndexStart = checkpoint.currentTarIndex.coerceAtLeast(0)
            // The gate is only for fresh tasks, with no completed tar and no bytes downloaded.
            val needAmbientGate = completed.isEmpty() && checkpoint.aggregateDownloadedBytes <= 0L
            if (needAmbientGate) {
                awaitAmbientDownloadReady(key, checkpoint)
                // A cancel during the wait removes the record, and the job then ends quietly.
                if (records[key] == null) return
            }
            // Read again so that changes made during the gate wait are used.
            val activeCp = records[key] ?: return
            saveRecord(activeCp.copy(state = DownloadTaskState.DOWNLOADING_PACKAGE), persistDisk = false)
            publishIfActive(
                key,
                DownloadTaskState.DOWNLOADING_PACKAGE,
                activeCp.aggregateDownloadedBytes,
                activeCp.totalBytes,
                tar = null,
                error = null,
            )
            // clearBefore is honored only while no tar has completed, so a resumed task keeps the
            // tars it already has.
            RegionDownloadEngine.execute(
                context = appContext,
                api = apiClient,
                detail = detail,
                rawDetailJson = activeCp.detailJson,
                clearBefore = activeCp.clearBefore && completed.isEmpty(),
                dataSourceId = dataSourceId,
                checkpoint = activeCp,
                completedTarNames = completed,
                startTarIndex = tarIndexStart,
                baseAggregateBytes = activeCp.aggregateDownloadedBytes,
                onCheckpoint = { cp ->
                    // A cancel removes the record; a checkpoint after it does not bring it back.
                    if (records.containsKey(key)) {
                        saveRecord(cp.copy(state = DownloadTaskState.DOWNLOADING_PACKAGE), persistDisk = false)
                    }
                },
                onProgress = { done, total, tar ->
                    publishProgressThrottled(key, done, total, tar)
                },
                shouldPause = {
                    val pause = pauseRequested[key]?.get() == true || !NetworkConnectivity.hasInternet(appContext)
                    // A cancel ends the transfer as a cancellation, so a cancelled package is not installed.
                    if (!pause) job.ensureActive()
                    pause
                },
            )
            // Falls back to the starting checkpoint if the record was removed meanwhile.
            val finishedCheckpoint = records[key] ?: checkpoint
            // NonCancellable keeps a late cancel from stopping finalization halfway.
            withContext(NonCancellable) {
                finalizeCompleted(key, finishedCheckpoint)
            }
        } catch (_: DownloadPausedException) {
            // The engine or the gate signalled a pause; the state is written only if this job is
            // still current.
            markPausedIfCurrent(key, job)
        } catch (e: IOException) {
            if (pauseRequested[key]?.get() == true) {
                markPausedIfCurrent(key, job)
                return
            }
            // Classified by message text. "need" or an existing FAILED_STORAGE state gives
            // FAILED_STORAGE, "available" gives FAILED_STORAGE, offline gives PAUSED_NETWORK, and
            // anything else gives FAILED. For example, "Connection reset" while online gives
            // FAILED.
            val outOfSpace = e.message?.contains("need", ignoreCase = true) == true ||
                records[key]?.state == DownloadTaskState.FAILED_STORAGE
            val nextState = when {
                outOfSpace -> DownloadTaskState.FAILED_STORAGE
                e.message?.contains("available", ignoreCase = true) == true -> DownloadTaskState.FAILED_STORAGE
                !NetworkConnectivity.hasInternet(appContext) -> DownloadTaskState.PAUSED_NETWORK
                else -> DownloadTaskState.FAILED
            }
            records[key]?.let { rec ->
                saveRecord(
                    rec.copy(state = nextState, lastError = e.message, updatedAt = System.currentTimeMillis()),
                    persistDisk = false,
                )
                publishIfActive(key, nextState, rec.aggregateDownloadedBytes, rec.totalBytes, error = e.message)
            }
            Timber.tag(TAG).w(e, "region=%d ds=%d failed", regionId, dataSourceId)
        } catch (e: CancellationException) {
            val shouldPause =
                pauseRequested[key]?.get() == true ||
                    !NetworkConnectivity.hasInternet(appContext)
            if (shouldPause) {
                markPausedIfCurrent(key, job)
                return
            }
            throw e
        } catch (e: Exception) {
            if (pauseRequested[key]?.get() == true) {
                markPausedIfCurrent(key, job)
                return
            }
            if (runningJobs[key] != job) return
            records[key]?.let { rec ->
                saveRecord(
                    rec.copy(state = DownloadTaskState.FAILED, lastError = e.message, updatedAt = System.currentTimeMillis()),
                    persistDisk = false,
                )
                publishIfActive(key, DownloadTaskState.FAILED, rec.aggregateDownloadedBytes, rec.totalBytes, error = e.message)
            }
            Timber.tag(TAG).e(e, "region=%d ds=%d failed", regionId, dataSourceId)
        }
    }

    /**
     * Running jobs are flagged and cancelled, and markPaused later picks PAUSED_NETWORK if the
     * device is still offline. Idle QUEUED tasks go straight to PAUSED_NETWORK. Every other state
     * is left alone.
     */
    private fun pauseAllForNetwork() {
        for (key in records.keys.toList()) {
            if (runningJobs.containsKey(key)) {
                pauseRequested.getOrPut(key) { AtomicBoolean(false) }.set(true)
                runningJobs[key]?.cancel()
            } else {
                val rec = records[key] ?: continue
                if (rec.state == DownloadTaskState.QUEUED) {
                    val pausedState = DownloadTaskState.PAUSED_NETWORK
                    saveRecord(rec.copy(state = pausedState), persistDisk = false)
                    publishIfActive(key, pausedState, rec.aggregateDownloadedBytes, rec.totalBytes)
                }
            }
        }
    }

    /**
     * A fresh updatedAt places requeued tasks after older queued ones. Leftover pause flags are
     * cleared by startRegion when each task starts.
     */
    private fun resumeAllPausedByNetwork() {
        for (rec in records.values.toList()) {
            if (rec.state != DownloadTaskState.PAUSED_NETWORK) continue
            val key = TaskKey(rec.dataSourceId, rec.regionId)
            val nextState = DownloadTaskState.QUEUED
            saveRecord(
                rec.copy(state = nextState, updatedAt = System.currentTimeMillis()),
                persistDisk = false,
            )
            publishIfActive(key, nextState, rec.aggregateDownloadedBytes, rec.totalBytes)
        }
        scheduleWorkAll()
    }

    /**
     * COMPLETED is published and then removed right away, so the record and its flow entry
     * disappear together.
     */
    private fun finalizeCompleted(key: TaskKey, rec: DownloadTaskRecord) {
        // A total of 0 becomes 1, so COMPLETED always reports downloaded equal to a positive
        // total.
        val total = rec.totalBytes.coerceAtLeast(1)
        publishIfActive(key, DownloadTaskState.COMPLETED, total, total)
        records.remove(key)
        scope.launch(Dispatchers.IO) {
            persistForSource(key.dataSourceId)
        }
        publishRemoveIfActive(key.regionId)
        onOfflineInstallChanged?.invoke(key.dataSourceId)
        maybeStopService()
    }

    /**
     * Only the job still registered for the key may write a pause; a job that was cancelled or
     * replaced writes nothing.
     */
    private fun markPausedIfCurrent(key: TaskKey, job: Job) {
        if (runningJobs[key] != job) return
        markPaused(key)
    }

    /**
     * Connectivity at this moment chooses the state, and the write to disk happens synchronously
     * on the caller's thread.
     */
    private fun markPaused(key: TaskKey) {
        val nextState =
            if (!NetworkConnectivity.hasInternet(appContext)) {
                DownloadTaskState.PAUSED_NETWORK
            } else {
                DownloadTaskState.PAUSED_USER
            }
        records[key]?.let { rec ->
            val paused = rec.copy(state = nextState, lastError = null, updatedAt = System.currentTimeMillis())
            saveRecord(paused, persistDisk = true)
            publishIfActive(key, nextState, rec.aggregateDownloadedBytes, rec.totalBytes)
        }
    }

    /**
     * Memory is updated first. With persistDisk the write runs on the caller's thread; otherwise
     * it is launched on IO and writes whatever records hold when it runs.
     */
    private fun saveRecord(rec: DownloadTaskRecord, persistDisk: Boolean = false) {
        records[TaskKey(rec.dataSourceId, rec.regionId)] = rec
        if (persistDisk) {
            persistForSource(rec.dataSourceId)
        } else {
            scope.launch(Dispatchers.IO) {
                persistForSource(rec.dataSourceId)
            }
        }
    }

    /**
     * Runs on the caller's thread, one source after another.
     */
    private fun persistAll() {
        for (ds in TileServerDataSource.allDataSourceIds) {
            persistForSource(ds)
        }
    }

    /**
     * Writes the whole list for one data source, so every save rewrites all of that source's
     * records; writes run one at a time, each with the records as they are when it starts.
     */
    @Synchronized
    internal fun persistForSource(dataSourceId: Int) {
        val list = records
            .filterKeys { it.dataSourceId == dataSourceId }
            .values
            .toList()
        DownloadQueueStore.write(appContext, dataSourceId, list)
    }

    /**
     * Rebuilds the whole map from records, so live tar names are dropped until the next publish.
     */
    private fun refreshPublishedTasks() {
        _tasks.value = records
            .filterKeys { it.dataSourceId == activeDataSourceId }
            .mapKeys { it.key.regionId }
            .mapValues {
                val rec = it.value
                DownloadProgress(
                    regionId = rec.regionId,
                    state = rec.state,
                    aggregateDownloadedBytes = rec.aggregateDownloadedBytes,
                    totalBytes = rec.totalBytes,
                    currentTarName = null,
                    lastError = rec.lastError,
                )
            }
    }

    /**
     * Updates for other sources are dropped from the flow, although callers still update records.
     */
    private fun publishIfActive(
        key: TaskKey,
        state: DownloadTaskState,
        done: Long,
        total: Long,
        tar: String? = null,
        error: String? = null,
    ) {
        if (key.dataSourceId != activeDataSourceId) return
        publish(key.regionId, state, done, total, tar, error)
    }

    /**
     * A skipped update writes progress into records in memory only, without a disk write. A
     * published one also saves the record and schedules a source write.
     */
    private fun publishProgressThrottled(
        key: TaskKey,
        done: Long,
        total: Long,
        tar: String,
        force: Boolean = false,
    ) {
        val now = SystemClock.elapsedRealtime()
        val lastAt = progressPublishAt[key] ?: 0L
        // A key with no entry gives null, which differs from any tar name, so the first call for a
        // key always publishes.
        val lastTar = progressPublishTar[key]
        val shouldPublish =
            force ||
                tar != lastTar ||
                now - lastAt >= PROGRESS_PUBLISH_INTERVAL_MS ||
                done >= total
        if (!shouldPublish) {
            records[key]?.let { rec ->
                if (rec.aggregateDownloadedBytes != done || rec.totalBytes != total) {
                    records[key] = rec.copy(
                        state = DownloadTaskState.DOWNLOADING_PACKAGE,
                        aggregateDownloadedBytes = done,
                        totalBytes = total,
                    )
                }
            }
            return
        }
        // The time and tar are stored before publishing, so the next check measures from this
        // call.
        progressPublishAt[key] = now
        progressPublishTar[key] = tar
        publishIfActive(key, DownloadTaskState.DOWNLOADING_PACKAGE, done, total, tar = tar)
        records[key]?.let { rec ->
            saveRecord(
                rec.copy(
                    state = DownloadTaskState.DOWNLOADING_PACKAGE,
                    aggregateDownloadedBytes = done,
                    totalBytes = total,
                ),
                persistDisk = false,
            )
        }
    }

    private fun clearProgressThrottle(key: TaskKey) {
        progressPublishAt.remove(key)
        progressPublishTar.remove(key)
    }

    /**
     * update retries atomically, so concurrent publishes from several jobs do not lose each
     * other's entries.
     */
    private fun publish(
        regionId: Int,
        state: DownloadTaskState,
        done: Long,
        total: Long,
        tar: String?,
        error: String?,
    ) {
        _tasks.update {
            it + (
                regionId to DownloadProgress(
                    regionId = regionId,
                    state = state,
                    aggregateDownloadedBytes = done,
                    totalBytes = total,
                    currentTarName = tar,
                    lastError = error,
                )
            )
        }
    }

    /**
     * Reads the map before updating it; removing a missing key would leave the map unchanged
     * anyway.
     */
    private fun publishRemoveIfActive(regionId: Int) {
        if (_tasks.value.containsKey(regionId)) {
            publishRemove(regionId)
        }
    }

    private fun publishRemove(regionId: Int) {
        _tasks.update { it - regionId }
    }

    /**
     * Stops only when no job runs and nothing is QUEUED in any data source.
     */
    private fun maybeStopService() {
        if (runningJobs.isNotEmpty()) return
        if (records.values.any { it.state == DownloadTaskState.QUEUED }) return
        val hook = foregroundHook ?: return
        if (hook.isForegroundEstablished()) {
            hook.stopForegroundService(appContext)
        } else {
            // When the service has not reached the foreground yet, maybeStopService(hook) polls
            // for it on a launched coroutine.
            scope.launch { maybeStopService(hook) }
        }
    }

    /**
     * Gives the public entry points a clear error instead of a lateinit access failure.
     */
    private fun appContextOrThrow(): Context =
        if (::appContext.isInitialized) {
            appContext
        } else {
            throw IllegalStateException("RegionalOfflineDownloadOrchestrator.init() first")
        }

    /**
     * Data-class equality means the same pair always finds the same entry, while a regionId may
     * repeat across sources.
     */
    internal data class TaskKey(val dataSourceId: Int, val regionId: Int)
}

// Polls up to 20 times, 100 ms apart, until the foreground service is established, then stops it
// unless work is running or queued again.
internal suspend fun maybeStopService(hook: DownloadForegroundHook) {
    // Each round checks again, because work may start during the wait. After 20 rounds of 100 ms,
    // about two seconds, the service is left running.
    repeat(20) {
        delay(100)
        val anyRunning = DownloadOrchestrator.runningJobs.isNotEmpty()
        val anyQueued = DownloadOrchestrator.records.values.any { it.state == DownloadTaskState.QUEUED }
        if (anyRunning || anyQueued) return
        if (hook.isForegroundEstablished()) {
            hook.stopForegroundService(DownloadOrchestrator.appContext)
            return
        }
    }
}

/**
 * Writes only the active source, on the caller's thread, locked together with other
 * persistForSource calls.
 */
internal fun persistActiveSource() {
    DownloadOrchestrator.persistForSource(DownloadOrchestrator.activeDataSourceId)
}
