/*
 * Keeps a queue of regional download tasks for each data source, runs up to MAX_CONCURRENT of them
 * per source as coroutines, writes each source's queue to disk and publishes the active source's
 * progress as a StateFlow. Requests such as enqueue and resume save a record in records and call
 * scheduleWorkAll. That call starts lazy jobs through startRegion, and each job runs runRegion: a
 * style prefetch that runs one at a time under a mutex, then the download engine, which reports
 * back through checkpoint, progress and pause callbacks. The records, runningJobs and
 * pauseRequested maps are shared by the public calls, the network monitor callbacks and the job
 * catch blocks, and every record change goes through saveRecord. init must run first, because
 * appContextOrThrow throws until it has.
 */
package ai.garvevel.maps.regionaloffline

import ai.garvevel.maps.offline.OfflineMapStylePrefetcher
import android.content.Context
import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

/**
 * Download queue for regional offline bundles.
 * At most 3 regions run concurrently per data source; tasks are persisted per data source.
 */
@Deprecated(message = "Legacy SDK. Use ai.garvevel.maps.regionaloffline.release package instead.", level = DeprecationLevel.WARNING)
object RegionalOfflineDownloadOrchestrator {

    private const val TAG = "RegionalDownloadOrch"
    /**
     * scheduleWorkForSource counts this limit separately for each data source, so the total number
     * of running jobs across sources can be a multiple of it.
     */
    private const val MAX_CONCURRENT = 3

    /**
     * SupervisorJob keeps one region's failure from cancelling the scope or the other regions'
     * jobs; disk writes switch to Dispatchers.IO explicitly.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Null until the first init, and it also serves as the initialized flag: setActiveDataSource,
     * reconcileAfterForeground and restoreFromDisk return early while it is null, and
     * appContextOrThrow throws.
     */
    internal var appContext: Context? = null

    /**
     * Chooses which source's records are published into tasks, and which source pause, resume,
     * cancel and deleteRegion address by region id. Jobs of other sources keep running and
     * persisting but are not published.
     */
    internal var activeDataSourceId: Int = RegionalOfflineDataSource.dataSourceId

    /**
     * Holds every task of every source, keyed by source and region. persistForSource writes it to
     * disk per source. A missing entry means the task finished or was cancelled, and callbacks
     * check for this before writing.
     */
    internal val records = ConcurrentHashMap<TaskKey, RegionalDownloadTaskRecord>()

    /**
     * One entry per launched job. Slot counting and the "is this still the current job" checks in
     * runRegion both read this map.
     */
    internal val runningJobs = ConcurrentHashMap<TaskKey, Job>()

    /**
     * Tells a pause apart from a cancel or failure, both for the engine's isPaused callback and
     * for runRegion's catch blocks. pause and pauseAllForNetwork set it to true; resume and
     * startRegion reset it to false; cancel removes it.
     */
    private val pauseRequested = ConcurrentHashMap<TaskKey, AtomicBoolean>()

    /**
     * Only one runRegion at a time, across all regions and sources, can be inside the style
     * prefetch; the downloads that follow it run in parallel.
     */
    private val stylePrefetchMutex = Mutex()

    private val progressPublishAt = ConcurrentHashMap<TaskKey, Long>()

    private val progressPublishTar = ConcurrentHashMap<TaskKey, String>()

    /**
     * With progress callbacks every 50 ms for the same tar, an update is published about once
     * every 250 ms; the skipped callbacks only update records in memory.
     */
    private const val PROGRESS_PUBLISH_INTERVAL_MS = 250L

    /**
     * Keyed by region id alone, so it can hold only one source's tasks, which is why only
     * activeDataSourceId's records are published into it.
     */
    private val _tasks = MutableStateFlow<Map<Int, RegionalDownloadProgress>>(emptyMap())
    val tasks: StateFlow<Map<Int, RegionalDownloadProgress>> = _tasks.asStateFlow()

    fun snapshotTasks(): Map<Int, RegionalDownloadProgress> = _tasks.value

    /**
     * Assigned on every init call, including repeat calls, so a later init swaps the client for
     * engine runs that reach execute afterwards. Reading it before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var apiClient: RegionalOfflineApiClient

    private var networkMonitor: RegionalOfflineNetworkMonitor? = null

    /** Optional host hook to keep a foreground service running while downloads are active. */
    var foregroundHook: RegionalOfflineDownloadForegroundHook? = null

    /**
     * A repeat call only replaces apiClient, reruns the migration and normalizes orphaned active
     * records. It does not reload from disk, start a second network monitor or schedule work.
     */
    fun init(context: Context, apiClient: RegionalOfflineApiClient) {
        this.apiClient = apiClient
        val app = context.applicationContext
        // Runs on every init call and before restoreFromDisk reads the per-source queues.
        RegionalOfflineDataSourceMigration.migrateIfNeeded(app)
        if (appContext != null) {
            reconcileStaleTasks()
            return
        }
        // Must be set before restoreFromDisk, which returns immediately while appContext is null.
        appContext = app
        restoreFromDisk()
        // Going offline pauses running and queued tasks; coming back online re-queues only the
        // PAUSED_NETWORK ones.
        networkMonitor = RegionalOfflineNetworkMonitor(
            appContext = appContextOrThrow(),
            onOnline = { resumeAllPausedByNetwork() },
            onOffline = { pauseAllForNetwork() },
        ).also { it.start() }
        // Starts the QUEUED records that were restored from disk.
        scheduleWorkAll()
    }

    /**
     * Ignored before init. Running jobs of the previous source continue. refreshPublishedTasks
     * rebuilds the whole published map from records, so currentTar is null for every entry until
     * the next progress publish.
     */
    fun setActiveDataSource(dataSourceId: Int) {
        if (appContext == null) return
        activeDataSourceId = dataSourceId
        refreshPublishedTasks()
    }

    /** Resets orphaned active states to paused and schedules queued work. */
    fun reconcileAfterForeground() {
        if (appContext == null) return
        reconcileStaleTasks()
        scheduleWorkAll()
    }

    /**
     * A DOWNLOADING or PREFETCHING_STYLE record without a runningJobs entry has no coroutine
     * behind it. Such a record becomes PAUSED_USER and is written synchronously, so it waits for
     * resume instead of being restarted automatically. QUEUED records are left for
     * scheduleWorkAll.
     */
    private fun reconcileStaleTasks() {
        var changed = false
        // Iterates over a copy of the keys because saveRecord writes into records inside the loop.
        for (key in records.keys.toList()) {
            if (runningJobs.containsKey(key)) continue
            val rec = records[key] ?: continue
            when (rec.state) {
                RegionalDownloadTaskState.DOWNLOADING,
                RegionalDownloadTaskState.PREFETCHING_STYLE,
                -> {
                    val normalized = rec.copy(
                        state = RegionalDownloadTaskState.PAUSED_USER,
                        lastError = null,
                        lastUpdated = System.currentTimeMillis(),
                    )
                    saveRecord(normalized, persistNow = true)
                    publishIfActive(
                        key,
                        RegionalDownloadTaskState.PAUSED_USER,
                        normalized.aggregateDownloadedBytes,
                        normalized.totalBytes,
                        tar = null,
                        error = null,
                    )
                    changed = true
                }
                else -> Unit
            }
        }
        if (changed) {
            Timber.tag(TAG).i("reconcileStaleTasks: normalized orphan active states to PAUSED_USER")
        }
    }

    /**
     * Replaces all in-memory records with the contents of every source's queue file. Each record's
     * dataSourceId is overwritten with the id of the file it came from, so its key always matches
     * that file. If a file holds two records for the same region, the later one wins.
     */
    fun restoreFromDisk() {
        if (appContext == null) return
        records.clear()
        var normalizedAny = false
        RegionalOfflineDataSource.allDataSourceIds.forEach { dsId ->
            RegionalOfflineDownloadQueueStore.read(appContextOrThrow(), dsId).forEach { record ->
                val normalized = normalizeRestoredRecord(record.copy(dataSourceId = dsId))
                // Only a state change triggers the rewrite below. A record whose stored
                // dataSourceId differed but whose state is unchanged is not rewritten to disk
                // here.
                if (normalized.state != record.state) normalizedAny = true
                records[TaskKey(dsId, normalized.regionId)] = normalized
            }
        }
        refreshPublishedTasks()
        // The normalized states are written back in the background, so the files no longer hold
        // active states for jobs that do not exist.
        if (normalizedAny) {
            scope.launch(Dispatchers.IO) {
                persistAll()
            }
        }
    }

    /**
     * Applies the same rule as reconcileStaleTasks: an active state read from disk cannot belong
     * to a running job, so it becomes PAUSED_USER with the error cleared.
     */
    private fun normalizeRestoredRecord(rec: RegionalDownloadTaskRecord): RegionalDownloadTaskRecord =
        when (rec.state) {
            RegionalDownloadTaskState.DOWNLOADING,
            RegionalDownloadTaskState.PREFETCHING_STYLE,
            -> rec.copy(
                state = RegionalDownloadTaskState.PAUSED_USER,
                lastError = null,
                lastUpdated = System.currentTimeMillis(),
            )
            else -> rec
        }

    /**
     * Builds a fresh record starting at tar index 0 with zero bytes, and saveRecord replaces any
     * existing record for the same key. Unlike pause, resume and cancel, it takes the source
     * explicitly. If a job already runs for that key, startRegion skips it. None of these saves is
     * written synchronously.
     */
    fun enqueue(
        regionId: Int,
        detail: RegionDetail,
        rawJson: String,
        clearBefore: Boolean,
        dataSourceId: Int,
    ) {
        appContextOrThrow()
        // Only the two named source constants are accepted; any other id throws
        // IllegalArgumentException.
        require(dataSourceId == RegionalOfflineDataSource.TOMTOM || dataSourceId == RegionalOfflineDataSource.NB_MAP_TILE) { "dataSourceId must be 1 or 2" }
        val key = TaskKey(dataSourceId, regionId)
        // Total is the sum of tar sizes with a floor of 1. For example, tars of 300 and 700 bytes
        // give 1000, and an empty tarList gives 1, so the total is never zero.
        val total = detail.tarList.sumOf { it.tarSize }.coerceAtLeast(1L)
        // Checks space for the whole total because nothing has been downloaded yet. On failure the
        // record is stored as FAILED_STORAGE with the check's message and is not scheduled.
        RegionalOfflineStorageGuard.checkSpace(appContextOrThrow(), total).onFailure { e ->
            val record = RegionalDownloadTaskRecord(
                regionId = regionId,
                dataSourceId = dataSourceId,
                state = RegionalDownloadTaskState.FAILED_STORAGE,
                clearBefore = clearBefore,
                detailJson = rawJson,
                currentTarIndex = 0,
                completedTarNames = emptyList(),
                aggregateDownloadedBytes = 0L,
                totalBytes = total,
                lastError = e.message,
                lastUpdated = System.currentTimeMillis(),
            )
            saveRecord(record)
            publishIfActive(key, RegionalDownloadTaskState.FAILED_STORAGE, 0, total, error = e.message)
            return
        }
        // The space check comes first, so a region that lacks space is FAILED_STORAGE even when
        // offline. An offline region waits as PAUSED_NETWORK until the monitor's onOnline
        // re-queues it.
        if (!RegionalOfflineNetwork.hasInternet(appContextOrThrow())) {
            val record = RegionalDownloadTaskRecord(
                regionId = regionId,
                dataSourceId = dataSourceId,
                state = RegionalDownloadTaskState.PAUSED_NETWORK,
                clearBefore = clearBefore,
                detailJson = rawJson,
                currentTarIndex = 0,
                completedTarNames = emptyList(),
                aggregateDownloadedBytes = 0L,
                totalBytes = total,
                lastError = null,
                lastUpdated = System.currentTimeMillis(),
            )
            saveRecord(record)
            publishIfActive(key, RegionalDownloadTaskState.PAUSED_NETWORK, 0, total)
            return
        }
        val record = RegionalDownloadTaskRecord(
            regionId = regionId,
            dataSourceId = dataSourceId,
            state = RegionalDownloadTaskState.QUEUED,
            clearBefore = clearBefore,
            detailJson = rawJson,
            currentTarIndex = 0,
            completedTarNames = emptyList(),
            aggregateDownloadedBytes = 0L,
            totalBytes = total,
            lastError = null,
            lastUpdated = System.currentTimeMillis(),
        )
        saveRecord(record)
        publishIfActive(key, RegionalDownloadTaskState.QUEUED, 0, total)
        scheduleWorkAll()
    }

    /**
     * Acts on the active source. The flag is set before cancelling so the job's catch block
     * records a pause through markPausedIfCurrent instead of treating the cancellation as a
     * failure. Without a job, only QUEUED and orphaned active records change; paused, failed and
     * unknown regions are left as they are, although the flag is still set.
     */
    fun pause(regionId: Int) {
        val key = TaskKey(activeDataSourceId, regionId)
        pauseRequested.getOrPut(key) { AtomicBoolean(false) }.set(true)
        val job = runningJobs[key]
        if (job != null) {
            job.cancel()
        } else {
            val rec = records[key] ?: return
            if (rec.state == RegionalDownloadTaskState.QUEUED ||
                rec.state == RegionalDownloadTaskState.DOWNLOADING ||
                rec.state == RegionalDownloadTaskState.PREFETCHING_STYLE
            ) {
                val paused = rec.copy(
                    state = RegionalDownloadTaskState.PAUSED_USER,
                    lastUpdated = System.currentTimeMillis(),
                )
                saveRecord(paused, persistNow = true)
                publishIfActive(
                    key,
                    RegionalDownloadTaskState.PAUSED_USER,
                    rec.aggregateDownloadedBytes,
                    rec.totalBytes,
                )
            }
        }
    }

    /**
     * The flag is cleared first so the restarted job's isPaused starts false. A region with no
     * record is only logged. Offline, the record becomes PAUSED_NETWORK for the network monitor to
     * re-queue later.
     */
    fun resume(regionId: Int) {
        val ctx = appContextOrThrow()
        val dsId = activeDataSourceId
        val key = TaskKey(dsId, regionId)
        pauseRequested.getOrPut(key) { AtomicBoolean(false) }.set(false)
        val rec = records[key]
        if (rec == null) {
            Timber.tag(TAG).w("resume region=%d ds=%d ignored: no queue record", regionId, dsId)
            return
        }
        if (!RegionalOfflineNetwork.hasInternet(ctx)) {
            val paused = rec.copy(
                state = RegionalDownloadTaskState.PAUSED_NETWORK,
                lastUpdated = System.currentTimeMillis(),
            )
            saveRecord(paused, persistNow = true)
            publishIfActive(
                key,
                RegionalDownloadTaskState.PAUSED_NETWORK,
                rec.aggregateDownloadedBytes,
                rec.totalBytes,
            )
            return
        }
        // A FAILED_STORAGE retry checks only the remaining bytes. For example, with a total of
        // 1000 and 400 downloaded it needs 600. If the check fails, the state stays FAILED_STORAGE
        // with the new error and nothing is queued.
        if (rec.state == RegionalDownloadTaskState.FAILED_STORAGE) {
            val remaining = rec.totalBytes - rec.aggregateDownloadedBytes
            RegionalOfflineStorageGuard.checkSpace(ctx, remaining).onFailure { e ->
                saveRecord(
                    rec.copy(lastError = e.message, lastUpdated = System.currentTimeMillis()),
                    persistNow = true,
                )
                publishIfActive(
                    key,
                    RegionalDownloadTaskState.FAILED_STORAGE,
                    rec.aggregateDownloadedBytes,
                    rec.totalBytes,
                    error = e.message,
                )
                return
            }
        }
        // Keeps currentTarIndex, completedTarNames and the byte count, so runRegion continues from
        // the checkpoint. The new lastUpdated puts the task behind older QUEUED records in
        // scheduleWorkForSource.
        val queued = rec.copy(
            state = RegionalDownloadTaskState.QUEUED,
            lastError = null,
            lastUpdated = System.currentTimeMillis(),
        )
        saveRecord(queued, persistNow = true)
        publishIfActive(
            key,
            RegionalDownloadTaskState.QUEUED,
            queued.aggregateDownloadedBytes,
            queued.totalBytes,
        )
        Timber.tag(TAG).i(
            "resume region=%d ds=%d tarIndex=%d completed=%d",
            regionId,
            dsId,
            queued.currentTarIndex,
            queued.completedTarNames.size,
        )
        scheduleWorkAll()
    }

    /**
     * Removing the pause flag and the runningJobs entry before the job sees its cancellation means
     * markPausedIfCurrent finds no current job, so no paused state is written. Removing the record
     * makes saveCheckpoint and the catch blocks skip writing. The completion handler's remove(key,
     * job) then finds nothing to remove, and scheduleWorkAll fills the freed slot.
     */
    fun cancel(regionId: Int) {
        val dsId = activeDataSourceId
        val key = TaskKey(dsId, regionId)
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
        val dsId = activeDataSourceId
        // Read before cancel(), which removes the entry from runningJobs.
        val job = runningJobs[TaskKey(dsId, regionId)]
        // The install is deleted after cancel(), with the source id captured beforehand; a running
        // download job is awaited first, so it cannot write files during or after the delete.
        cancel(regionId)
        // Without a running job, the install is deleted synchronously on the caller's thread.
        if (job == null) {
            RegionalOfflinePackageStore.deleteRegionInstall(appContextOrThrow(), regionId, dsId)
        } else {
            scope.launch(Dispatchers.IO) {
                job.join()
                RegionalOfflinePackageStore.deleteRegionInstall(appContextOrThrow(), regionId, dsId)
            }
        }
    }

    /**
     * Prefers the published entry, which can carry currentTar. Otherwise it builds one from the
     * active source's record, and returns null when neither exists.
     */
    fun progressFor(regionId: Int): RegionalDownloadProgress? {
        _tasks.value[regionId]?.let { return it }
        val rec = records[TaskKey(activeDataSourceId, regionId)]
        if (rec != null) {
            return RegionalDownloadProgress(
                regionId = rec.regionId,
                state = rec.state,
                downloadedBytes = rec.aggregateDownloadedBytes,
                totalBytes = rec.totalBytes,
                currentTar = null,
                error = rec.lastError,
            )
        }
        return null
    }

    /**
     * Looks at records of every source, not only the active one. DOWNLOADING and PREFETCHING_STYLE
     * records do not count; a record no longer exists once its region completes.
     */
    fun hasResumableTasks(): Boolean {
        return records.values.any {
            it.state == RegionalDownloadTaskState.PAUSED_USER ||
                it.state == RegionalDownloadTaskState.PAUSED_NETWORK ||
                it.state == RegionalDownloadTaskState.FAILED ||
                it.state == RegionalDownloadTaskState.FAILED_STORAGE ||
                it.state == RegionalDownloadTaskState.QUEUED
        }
    }

    /**
     * Called after every change that can free a slot or add a QUEUED record, including each job's
     * completion.
     */
    private fun scheduleWorkAll() {
        RegionalOfflineDataSource.allDataSourceIds.forEach { scheduleWorkForSource(it) }
    }

    /**
     * Each data source has its own limit of 3 running jobs. The oldest QUEUED records, by
     * lastUpdated, fill the free slots. Synchronized so the slot count and the job registration
     * happen together when several threads schedule at once.
     */
    @Synchronized
    private fun scheduleWorkForSource(dataSourceId: Int) {
        val running = runningJobs.keys.count { it.dataSourceId == dataSourceId }
        if (running >= MAX_CONCURRENT) return
        val slots = MAX_CONCURRENT - running
        // Oldest lastUpdated first. For example, with one free slot, A queued at t=100 and B at
        // t=50, only B starts; A starts when a job finishes and the completion handler
        // reschedules.
        val queued = records.entries
            .filter { it.key.dataSourceId == dataSourceId && it.value.state == RegionalDownloadTaskState.QUEUED }
            .sortedBy { it.value.lastUpdated }
            .take(slots)
        if (queued.isNotEmpty()) {
            // The host's foreground service is requested before any job is launched.
            foregroundHook?.startForegroundService(appContextOrThrow())
        }
        queued.forEach { (key, _) -> startRegion(key) }
    }

    /**
     * Returns if the key already has a job or the record has gone. Resetting the pause flag keeps
     * an earlier pause from stopping the new run at once.
     */
    private fun startRegion(key: TaskKey) {
        if (runningJobs.containsKey(key)) return
        val rec = records[key] ?: return
        pauseRequested.getOrPut(key) { AtomicBoolean(false) }.set(false)
        val job = scope.launch(start = CoroutineStart.LAZY) {
            runRegion(rec)
        }
        // Launched lazily and registered before start(), so the guards in runRegion that compare
        // against this map always see the job.
        runningJobs[key] = job
        // On any ending, the slot is freed and throttle state dropped, the queue is refilled, and
        // the service stops if nothing is left. Only this job's own entry is removed, not a newer
        // job registered for the same key.
        job.invokeOnCompletion {
            runningJobs.remove(key, job)
            clearProgressThrottle(key)
            scheduleWorkAll()
            maybeStopService()
        }
        job.start()
    }

    /**
     * Reads the latest record as its checkpoint, which may be newer than the one captured in
     * startRegion. It publishes PREFETCHING_STYLE, prefetches styles under the shared mutex, then
     * runs the engine from the checkpoint. On success it removes the record; catch blocks map
     * pauses, cancellations and errors to states. A detail parse failure becomes an
     * IllegalStateException and ends as FAILED.
     */
    internal suspend fun runRegion(initial: RegionalDownloadTaskRecord) {
        val regionId = initial.regionId
        val dataSourceId = initial.dataSourceId
        val key = TaskKey(dataSourceId, regionId)
        // A coroutine started by scope.launch always has a Job; without one, the current-job
        // checks below could not work, so nothing runs.
        val job = coroutineContext[Job] ?: return
        val checkpoint = records[key] ?: initial
        try {
            val detail = RegionalOfflineJsonParser.parseDetailResponse(checkpoint.detailJson)
                .getOrElse { throw IllegalStateException(it.message ?: "bad detail json") }
            publishIfActive(key, RegionalDownloadTaskState.PREFETCHING_STYLE, checkpoint.aggregateDownloadedBytes, checkpoint.totalBytes)
            saveRecord(checkpoint.copy(state = RegionalDownloadTaskState.PREFETCHING_STYLE))
            stylePrefetchMutex.withLock {
                val existingInstall = RegionalOfflinePackageStore.readRegionInstall(appContextOrThrow(), regionId, dataSourceId)
                // True when an existing install has at least one tar with status "OK"; the value
                // is only passed to the prefetcher. getOrThrow rethrows a prefetch failure into
                // the catch blocks below.
                val resumePrefetch = existingInstall?.tars?.values?.any { it.status == "OK" } == true
                Timber.tag(TAG).i(
                    "resource prefetch begin region=%d ds=%d hasPartialOk=%s resourcesCached=%s",
                    regionId,
                    dataSourceId,
                    resumePrefetch,
                    OfflineMapStylePrefetcher.isMarkedCached(appContextOrThrow(), dataSourceId),
                )
                OfflineMapStylePrefetcher.ensureStylesForDownload(
                    appContextOrThrow(),
                    dataSourceId,
                    resumePrefetch = resumePrefetch,
                ).getOrThrow()
                Timber.tag(TAG).i("resource prefetch done region=%d ds=%d", regionId, dataSourceId)
            }
            // A mutable copy handed to the engine along with resumeIndex, which has a floor of 0.
            val completed = checkpoint.completedTarNames.toMutableSet()
            val resumeIndex = checkpoint.currentTarIndex.coerceAtLeast(0)
            // clearBefore is honoured only while no tar has been completed. For example, a run
            // resumed after two finished tars passes false.
            val clearBefore = checkpoint.clearBefore && completed.isEmpty()
            RegionalOfflineDownloadEngine.execute(
                appContext = appContextOrThrow(),
                apiClient = apiClient,
                detail = detail,
                detailJson = checkpoint.detailJson,
                clearBefore = clearBefore,
                dataSourceId = dataSourceId,
                checkpoint = checkpoint,
                completed = completed,
                resumeIndex = resumeIndex,
                initialAggregate = checkpoint.aggregateDownloadedBytes,
                saveCheckpoint = { cp ->
                    // A record removed meanwhile (cancel) is not written back.
                    if (records.containsKey(key)) {
                        saveRecord(cp.copy(state = RegionalDownloadTaskState.DOWNLOADING))
                    }
                },
                onProgress = { agg, total, tar ->
                    publishProgressThrottled(key, agg, total, tar)
                },
                isPaused = {
                    pauseRequested[key]?.get() == true || !RegionalOfflineNetwork.hasInternet(appContextOrThrow())
                },
            )
            // Finalize the completed region even if the job is being cancelled.
            withContext(NonCancellable) {
                // A finished region is removed rather than stored as COMPLETED. The write is
                // synchronous so the disk queue loses it before the published entry is dropped.
                records.remove(key)
                persistForSource(dataSourceId)
                publishRemoveIfActive(regionId)
            }
        } catch (paused: DownloadPausedException) {
            markPausedIfCurrent(key, job)
        } catch (e: CancellationException) {
            if (pauseRequested[key]?.get() == true || !RegionalOfflineNetwork.hasInternet(appContextOrThrow())) {
                markPausedIfCurrent(key, job)
            } else {
                throw e
            }
        } catch (e: IOException) {
            // A pause request wins over the error, so an I/O error caused by interrupting the
            // download is recorded as a pause.
            if (pauseRequested[key]?.get() == true) {
                markPausedIfCurrent(key, job)
                return
            }
            // An error counts as a storage failure when its message contains "need" or "available"
            // (case-insensitive), or when the record is already FAILED_STORAGE. Otherwise a
            // missing connection gives PAUSED_NETWORK, and anything else gives FAILED.
            val isStorage = e.message?.contains("need", ignoreCase = true) == true ||
                records[key]?.state == RegionalDownloadTaskState.FAILED_STORAGE
            val failState = when {
                isStorage || e.message?.contains("available", true) == true ->
                    RegionalDownloadTaskState.FAILED_STORAGE
                !RegionalOfflineNetwork.hasInternet(appContextOrThrow()) -> RegionalDownloadTaskState.PAUSED_NETWORK
                else -> RegionalDownloadTaskState.FAILED
            }
            // A record removed by cancel is neither saved nor published.
            records[key]?.let { rec ->
                saveRecord(
                    rec.copy(state = failState, lastError = e.message, lastUpdated = System.currentTimeMillis()),
                    persistNow = false,
                )
                publishIfActive(key, failState, rec.aggregateDownloadedBytes, rec.totalBytes, error = e.message)
            }
            Timber.tag(TAG).w(e, "region=%d ds=%d failed", regionId, dataSourceId)
        } catch (e: Exception) {
            // As in the I/O branch, a pause request takes precedence over the error.
            if (pauseRequested[key]?.get() == true) {
                markPausedIfCurrent(key, job)
                return
            }
            // A job that is no longer registered ends silently, so it cannot overwrite the record
            // of a newer run or of a cancelled task.
            if (runningJobs[key] != job) return
            records[key]?.let { rec ->
                saveRecord(
                    rec.copy(state = RegionalDownloadTaskState.FAILED, lastError = e.message, lastUpdated = System.currentTimeMillis()),
                    persistNow = false,
                )
                publishIfActive(key, RegionalDownloadTaskState.FAILED, rec.aggregateDownloadedBytes, rec.totalBytes, error = e.message)
            }
            Timber.tag(TAG).e(e, "region=%d ds=%d failed", regionId, dataSourceId)
        }
    }

    /**
     * Covers every source. A running job gets the pause flag and a cancel, so its catch block
     * records the pause, as PAUSED_NETWORK while offline. QUEUED records become PAUSED_NETWORK
     * directly; other states are untouched. return@forEach skips a key whose record has gone.
     */
    private fun pauseAllForNetwork() {
        records.keys.forEach { key ->
            if (runningJobs.containsKey(key)) {
                pauseRequested.getOrPut(key) { AtomicBoolean(false) }.set(true)
                runningJobs[key]?.cancel()
            } else {
                val rec = records[key] ?: return@forEach
                if (rec.state == RegionalDownloadTaskState.QUEUED) {
                    saveRecord(rec.copy(state = RegionalDownloadTaskState.PAUSED_NETWORK), persistNow = false)
                    publishIfActive(
                        key,
                        RegionalDownloadTaskState.PAUSED_NETWORK,
                        rec.aggregateDownloadedBytes,
                        rec.totalBytes,
                    )
                }
            }
        }
    }

    /**
     * Only PAUSED_NETWORK records are re-queued; PAUSED_USER ones wait for resume. The refreshed
     * lastUpdated orders them by reconnection time. startRegion later resets the pause flag that
     * pauseAllForNetwork set.
     */
    private fun resumeAllPausedByNetwork() {
        records.values.filter { it.state == RegionalDownloadTaskState.PAUSED_NETWORK }.forEach { rec ->
            val key = TaskKey(rec.dataSourceId, rec.regionId)
            val queued = rec.copy(
                state = RegionalDownloadTaskState.QUEUED,
                lastUpdated = System.currentTimeMillis(),
            )
            saveRecord(queued, persistNow = false)
            publishIfActive(
                key,
                RegionalDownloadTaskState.QUEUED,
                queued.aggregateDownloadedBytes,
                queued.totalBytes,
            )
        }
        scheduleWorkAll()
    }

    /**
     * Writes nothing when the key's registered job is another job or none, for example after
     * cancel() removed it.
     */
    private fun markPausedIfCurrent(key: TaskKey, job: Job) {
        if (runningJobs[key] != job) return
        markPaused(key)
    }

    /**
     * The pause state comes from connectivity at the moment of the call: online gives PAUSED_USER
     * and offline gives PAUSED_NETWORK. The lastError is cleared and the record is written
     * synchronously.
     */
    private fun markPaused(key: TaskKey) {
        val hasNet = RegionalOfflineNetwork.hasInternet(appContextOrThrow())
        val state = if (hasNet) RegionalDownloadTaskState.PAUSED_USER else RegionalDownloadTaskState.PAUSED_NETWORK
        records[key]?.let { rec ->
            val paused = rec.copy(
                state = state,
                lastError = null,
                lastUpdated = System.currentTimeMillis(),
            )
            saveRecord(paused, persistNow = true)
            publishIfActive(key, state, rec.aggregateDownloadedBytes, rec.totalBytes)
        }
    }

    /**
     * The in-memory record is replaced immediately in both modes. persistNow writes on the
     * caller's thread; otherwise the write is launched on IO.
     */
    private fun saveRecord(rec: RegionalDownloadTaskRecord, persistNow: Boolean = false) {
        val key = TaskKey(rec.dataSourceId, rec.regionId)
        records[key] = rec
        if (persistNow) {
            persistForSource(rec.dataSourceId)
        } else {
            // Non-urgent saves persist asynchronously. Writes are serialized and each snapshots the
            // whole source queue at run time, so a later write includes earlier changes.
            scope.launch(Dispatchers.IO) { persistForSource(rec.dataSourceId) }
        }
    }

    internal fun persistAll() {
        RegionalOfflineDataSource.allDataSourceIds.forEach { persistForSource(it) }
    }

    @Synchronized
    internal fun persistForSource(dataSourceId: Int) {
        val queue = records.filterKeys { it.dataSourceId == dataSourceId }.values.toList()
        RegionalOfflineDownloadQueueStore.write(appContextOrThrow(), dataSourceId, queue)
    }

    /**
     * Replaces the whole published map with the active source's records; entries of other sources
     * disappear from it.
     */
    private fun refreshPublishedTasks() {
        val active = records.entries
            .filter { it.key.dataSourceId == activeDataSourceId }
            .associate { it.key.regionId to it.value }
        _tasks.value = active.mapValues { (_, rec) ->
            RegionalDownloadProgress(
                regionId = rec.regionId,
                state = rec.state,
                downloadedBytes = rec.aggregateDownloadedBytes,
                totalBytes = rec.totalBytes,
                currentTar = null,
                error = rec.lastError,
            )
        }
    }

    /**
     * Updates for other sources are dropped from the flow, but their records still hold the state,
     * and setActiveDataSource later rebuilds from them.
     */
    internal fun publishIfActive(
        key: TaskKey,
        state: RegionalDownloadTaskState,
        downloaded: Long,
        total: Long,
        tar: String? = null,
        error: String? = null,
    ) {
        if (key.dataSourceId != activeDataSourceId) return
        publish(key.regionId, state, downloaded, total, tar, error)
    }

    /**
     * A call is skipped when it is for the same tar, within 250 ms of the last publish and not yet
     * finished; the record is then updated only in memory, without persisting. For example, after
     * a publish at 1000 ms for tar A, a call at 1200 ms with 40 of 100 bytes is skipped. A call at
     * 1260 ms, a call for tar B or one with downloaded equal to total publishes and persists
     * asynchronously. The first call always publishes, because no previous tar is stored.
     */
    private fun publishProgressThrottled(
        key: TaskKey,
        downloaded: Long,
        total: Long,
        tar: String,
        force: Boolean = false,
    ) {
        val now = SystemClock.elapsedRealtime()
        val last = progressPublishAt[key] ?: 0L
        val lastTar = progressPublishTar[key]
        if (!force && tar == lastTar && now - last < PROGRESS_PUBLISH_INTERVAL_MS && downloaded < total) {
            records[key]?.let { rec ->
                if (rec.aggregateDownloadedBytes != downloaded || rec.totalBytes != total) {
                    records[key] = rec.copy(
                        state = RegionalDownloadTaskState.DOWNLOADING,
                        aggregateDownloadedBytes = downloaded,
                        totalBytes = total,
                    )
                }
            }
            return
        }
        progressPublishAt[key] = now
        progressPublishTar[key] = tar
        publishIfActive(key, RegionalDownloadTaskState.DOWNLOADING, downloaded, total, tar = tar)
        records[key]?.let { rec ->
            saveRecord(
                rec.copy(
                    state = RegionalDownloadTaskState.DOWNLOADING,
                    aggregateDownloadedBytes = downloaded,
                    totalBytes = total,
                ),
                persistNow = false,
            )
        }
    }

    /**
     * Called from each job's completion handler, so a later run of the same key publishes its
     * first progress at once.
     */
    private fun clearProgressThrottle(key: TaskKey) {
        progressPublishAt.remove(key)
        progressPublishTar.remove(key)
    }

    /**
     * update retries the lambda if another thread changed the value meanwhile, so it builds a new
     * map each time and never mutates the current one.
     */
    private fun publish(
        regionId: Int,
        state: RegionalDownloadTaskState,
        downloaded: Long,
        total: Long,
        tar: String? = null,
        error: String? = null,
    ) {
        _tasks.update { current ->
            val next = current.toMutableMap()
            next[regionId] = RegionalDownloadProgress(
                regionId = regionId,
                state = state,
                downloadedBytes = downloaded,
                totalBytes = total,
                currentTar = tar,
                error = error,
            )
            next
        }
    }

    /**
     * Looks up the region id only, so it removes whatever published entry has that id.
     */
    internal fun publishRemoveIfActive(regionId: Int) {
        if (_tasks.value.containsKey(regionId)) {
            publishRemove(regionId)
        }
    }

    private fun publishRemove(regionId: Int) {
        _tasks.update { it - regionId }
    }

    /**
     * Stops only when no job runs and no record of any source is QUEUED. If the foreground service
     * is not yet established, the stop call is launched on the scope.
     */
    private fun maybeStopService() {
        if (runningJobs.isNotEmpty()) return
        val hasQueued = records.values.any {
            it.state == RegionalDownloadTaskState.QUEUED
        }
        if (hasQueued) return
        foregroundHook?.let { hook ->
            if (hook.isForegroundEstablished) {
                hook.stopForegroundService(appContextOrThrow())
            } else {
                scope.launch { hook.stopForegroundService(appContextOrThrow()) }
            }
        }
    }

    /**
     * error() throws IllegalStateException while init has not set appContext.
     */
    private fun appContextOrThrow(): Context =
        appContext ?: error("RegionalOfflineDownloadOrchestrator.init() first")

    /**
     * Data-class equality makes it a map key; the same region id under two sources is two separate
     * tasks.
     */
    internal data class TaskKey(
        val dataSourceId: Int,
        val regionId: Int,
    )
}

/**
 * Writes every source's queue from the current records.
 */
internal fun persistAllAfterRestore() {
    RegionalOfflineDownloadOrchestrator.persistAll()
}

/**
 * Persists the records of the data source the cancelled task belonged to.
 */
internal fun persistCancelledSource(dataSourceId: Int) {
    RegionalOfflineDownloadOrchestrator.persistForSource(dataSourceId)
}

/**
 * Orders entries by the record's updatedAt, ascending, through compareValues, which places null
 * before non-null values.
 */
internal class RegionalOfflineUpdatedAtComparator :
    Comparator<MutableMap.MutableEntry<RegionalOfflineDownloadOrchestrator.TaskKey, RegionalDownloadTaskRecord>> {
    override fun compare(a: MutableMap.MutableEntry<RegionalOfflineDownloadOrchestrator.TaskKey, RegionalDownloadTaskRecord>, b: MutableMap.MutableEntry<RegionalOfflineDownloadOrchestrator.TaskKey, RegionalDownloadTaskRecord>): Int {
        return compareValues(a.value.updatedAt, b.value.updatedAt)
    }
}

/**
 * Runs runRegion in the caller's coroutine; unlike startRegion, it adds no runningJobs entry or
 * completion handler.
 */
internal suspend fun startRegionJob(rec: RegionalDownloadTaskRecord) {
    RegionalOfflineDownloadOrchestrator.runRegion(rec)
}

/**
 * Publishes COMPLETED with downloaded equal to total, then removes the record, writes the source
 * queue on IO and drops the published entry. The COMPLETED entry is visible only between those
 * steps. Unlike the finalization in runRegion, this block is not wrapped in NonCancellable.
 */
internal suspend fun completeRegionRun(
    key: RegionalOfflineDownloadOrchestrator.TaskKey,
    checkpoint: RegionalDownloadTaskRecord,
    regionId: Int,
    dataSourceId: Int,
) {
    RegionalOfflineDownloadOrchestrator.publishIfActive(
        key,
        RegionalDownloadTaskState.COMPLETED,
        checkpoint.totalBytes,
        checkpoint.totalBytes,
        null,
        null,
    )
    RegionalOfflineDownloadOrchestrator.records.remove(key)
    withContext(Dispatchers.IO) {
        RegionalOfflineDownloadOrchestrator.persistForSource(dataSourceId)
    }
    RegionalOfflineDownloadOrchestrator.publishRemoveIfActive(regionId)
}

/**
 * Writes the whole queue of the record's source synchronously, so the record must already be in
 * records to be included.
 */
internal fun persistSavedRecord(rec: RegionalDownloadTaskRecord) {
    RegionalOfflineDownloadOrchestrator.persistForSource(rec.dataSourceId)
}

// Waits until the foreground service is established so it can be stopped, giving up
// as soon as work is running or queued again.
internal suspend fun stopServiceWhenIdle(hook: RegionalOfflineDownloadForegroundHook) {
    // Checks at most 20 times at 100 ms intervals, about 2 s in total; if the service is never
    // established in that time, it returns without stopping it.
    repeat(20) {
        delay(100)
        val active = RegionalOfflineDownloadOrchestrator.runningJobs.isNotEmpty()
        val queued = RegionalOfflineDownloadOrchestrator.records.values.any { it.state == RegionalDownloadTaskState.QUEUED }
        if (active || queued) {
            return
        }
        if (hook.isForegroundEstablished()) {
            hook.stopForegroundService(RegionalOfflineDownloadOrchestrator.appContext)
            return
        }
    }
}
