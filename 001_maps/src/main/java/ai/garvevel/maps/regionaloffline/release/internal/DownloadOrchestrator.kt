/*
 * Coordinates offline region package downloads across several tile data sources. It keeps one
 * record per (source, region) in memory, writes each source's list to DownloadQueueStore, and
 * publishes only the active source's tasks as a StateFlow keyed by region id. Public calls such as
 * enqueue, pause, resume and cancel change a record, save it, publish it and then usually call
 * scheduleWorkAll. That call starts up to MAX_CONCURRENT coroutine jobs per source. Each job runs
 * RegionDownloadEngine.execute and then either completes the task or parks it in
 * PREPARING_OFFLINE_DISPLAY until the display-warm callbacks arrive. init must run first, and a
 * network monitor created there pauses and requeues tasks as connectivity changes.
 */
package ai.garvevel.maps.regionaloffline.release.internal

import ai.garvevel.maps.regionaloffline.release.client.DownloadForegroundHook
import ai.garvevel.maps.regionaloffline.release.resources.PreviewDisplayWarmStore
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
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import timber.log.Timber

/**
 * Process-wide singleton whose state is read and written from caller threads, job coroutines and
 * IO launches, which is why the maps are concurrent and disk writes share one lock.
 */
internal object DownloadOrchestrator {

    private const val TAG = "RegionalDownloadOrch"
    // 每个数据源同时下载的最大区域数
    private const val MAX_CONCURRENT = 3
    /**
     * Minimum gap between two progress publishes for the same task while it stays on the same tar;
     * publishProgressThrottled compares elapsedRealtime against it.
     */
    private const val PROGRESS_PUBLISH_INTERVAL_MS = 250L

    /**
     * Whether this is initialized doubles as the "init has run" flag that most entry points check
     * before doing anything.
     */
    private lateinit var appContext: Context
    /**
     * SupervisorJob keeps one region's failure from cancelling the scope or the other region jobs;
     * the download jobs run on Default, and the persistence launches switch to IO.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * The same region id can exist under more than one data source, so every map is keyed by the
     * pair rather than by region id alone.
     */
    private data class TaskKey(val dataSourceId: Int, val regionId: Int)

    /**
     * Source of truth for task state across all sources; the published flow and the disk lists are
     * both derived from it.
     */
    private val records = ConcurrentHashMap<TaskKey, DownloadTaskRecord>()
    /**
     * Holds an entry only while startRegion's job is registered; the completion handler removes
     * it, and cancel removes it early so that the job counts as stale.
     */
    private val runningJobs = ConcurrentHashMap<TaskKey, Job>()
    /**
     * Per-task pause flag. The engine's stop lambda and the catch blocks in runRegion read it to
     * tell a requested pause from a real cancellation or failure.
     */
    private val pauseRequested = ConcurrentHashMap<TaskKey, AtomicBoolean>()
    /**
     * Elapsed-realtime timestamp and tar name of the last progress publish per task; both are
     * cleared when the job finishes, so the next run publishes at once.
     */
    private val progressPublishAt = ConcurrentHashMap<TaskKey, Long>()
    private val progressPublishTar = ConcurrentHashMap<TaskKey, String?>()
    /**
     * Serializes every DownloadQueueStore write, whichever source it belongs to.
     */
    private val persistLock = Any()

    /**
     * Keyed by region id only, because it holds just the active source's tasks; switching sources
     * rebuilds it wholesale.
     */
    private val _tasks = MutableStateFlow<Map<Int, DownloadProgress>>(emptyMap())
    val tasks: StateFlow<Map<Int, DownloadProgress>> = _tasks.asStateFlow()

    /**
     * pause, resume, cancel, queueRecordFor and progressFor resolve a bare region id against this
     * source, so UI actions apply to the visible tab.
     */
    private var activeDataSourceId: Int = TileServerDataSource.dataSourceId

    private var networkMonitor: DownloadNetworkMonitor? = null
    private lateinit var apiClient: RegionalApiClient
    /**
     * Optional; while it is null, scheduling and idle checks skip starting or stopping the
     * foreground service.
     */
    var foregroundHook: DownloadForegroundHook? = null

    fun snapshotTasks(): Map<Int, DownloadProgress> = _tasks.value

    /**
     * A repeat call only swaps the api client, reruns the migration and demotes orphaned
     * downloads. It does not reload from disk, create a second network monitor or schedule work.
     */
    fun init(context: Context, apiClient: RegionalApiClient) {
        this.apiClient = apiClient
        // Runs before appContext is set, so on the first call the migration happens before
        // restoreFromDisk reads the queue lists.
        TileServerDataSourceMigration.migrateIfNeeded(context.applicationContext)
        if (::appContext.isInitialized) {
            reconcileStaleTasks()
            return
        }
        // Must be assigned before restoreFromDisk, which returns immediately while appContext is
        // uninitialized.
        appContext = context.applicationContext
        restoreFromDisk()
        // Losing the network cancels running jobs and parks idle tasks. Regaining it turns every
        // PAUSED_NETWORK record back into queued or warm-waiting work.
        networkMonitor = DownloadNetworkMonitor(
            appContext = appContext,
            onNetworkAvailable = { resumeAllPausedByNetwork() },
            onNetworkLost = { pauseAllForNetwork() }
        ).also { it.start() }
        // Starts any QUEUED records that were just restored from disk.
        scheduleWorkAll()
    }

    /** 切换服务器 tab 时只刷新可见列表，不撤销其他服务器下载 */
    fun setActiveDataSource(dataSourceId: Int) {
        if (!::appContext.isInitialized) return
        activeDataSourceId = dataSourceId
        // Rebuilds the published map from records, so any tar name shown during a download is
        // dropped until the next throttled progress publish.
        refreshPublishedTasks()
    }

    /** App 回到前台：将没有下载协程的孤儿任务置为暂停，并重新调度 */
    fun reconcileAfterForeground() {
        if (!::appContext.isInitialized) return
        reconcileStaleTasks()
        scheduleWorkAll()
    }

    /** App 进程重启：从各 tile 服务器队列列表恢复 */
    fun restoreFromDisk() {
        if (!::appContext.isInitialized) return
        // Only the record map is replaced; running jobs and pause flags are left as they are.
        records.clear()

        var normalizedAny = false
        for (ds in TileServerDataSource.allDataSourceIds) {
            DownloadQueueStore.read(appContext, ds).forEach { raw ->
                val record = normalizeRestoredRecord(raw.copy(dataSourceId = ds))
                if (record.state != raw.state) normalizedAny = true
                records[TaskKey(ds, record.regionId)] = record
            }
        }
        refreshPublishedTasks()
        // The lists are rewritten only when restore changed a state, and the write runs once on IO
        // for all sources.
        if (normalizedAny) {
            scope.launch(Dispatchers.IO) { persistAll() }
        }
    }

    /**
     * Looks only in the active source, so a record for the same region under another source
     * returns null.
     */
    fun queueRecordFor(regionId: Int): DownloadTaskRecord? =
        records[TaskKey(activeDataSourceId, regionId)]

    /**
     * 强杀 / 升级后：
     * - PREPARING_GLYPHS 已废弃，迁 PREPARING_OFFLINE_DISPLAY
     * - DOWNLOADING_PACKAGE 无 worker 协程 → PAUSED_USER（不假装仍在拉 zip）
     */
    private fun normalizeRestoredRecord(raw: DownloadTaskRecord): DownloadTaskRecord {
        val now = System.currentTimeMillis()
        return when (raw.state) {
            DownloadTaskState.PREPARING_GLYPHS -> raw.copy(
                state = DownloadTaskState.PREPARING_OFFLINE_DISPLAY,
                lastError = null,
                updatedAt = now
            )
            // Left unchanged so that pendingDisplayWarmRegionIds still reports the region after a
            // restart and the warm step can finish it.
            DownloadTaskState.PREPARING_OFFLINE_DISPLAY -> raw
            DownloadTaskState.DOWNLOADING_PACKAGE -> raw.copy(
                state = DownloadTaskState.PAUSED_USER,
                lastError = null,
                updatedAt = now
            )
            else -> raw
        }
    }

    /**
     * Only DOWNLOADING_PACKAGE records with no registered job are demoted. QUEUED records are left
     * for the scheduler, and paused or failed records are not touched.
     */
    private fun reconcileStaleTasks() {
        var changed = false
        records.keys.toList().forEach { key ->
            if (runningJobs.containsKey(key)) return@forEach
            val record = records[key] ?: return@forEach
            if (record.state != DownloadTaskState.DOWNLOADING_PACKAGE) return@forEach
            val paused = record.copy(
                state = DownloadTaskState.PAUSED_USER,
                lastError = null,
                updatedAt = System.currentTimeMillis()
            )
            // persistNow writes that source's list synchronously on the calling thread, once for
            // each demoted record.
            saveRecord(paused, persistNow = true)
            publishIfActive(
                key,
                DownloadTaskState.PAUSED_USER,
                paused.aggregateDownloadedBytes,
                paused.totalBytes,
                null,
                null
            )
            changed = true
        }
        if (changed) {
            Timber.tag(TAG).i("reconcileStaleTasks: normalized orphan active states to PAUSED_USER")
        }
    }

    /** 新建下载任务并入队；空间不足或无网络时分别记为存储失败 / 网络暂停 */
    fun enqueue(
        regionId: Int,
        detail: RegionDetail,
        rawJson: String,
        clearBefore: Boolean,
        dataSourceId: Int
    ) {
        // Throws IllegalStateException until init has run.
        val ctx = appContextOrThrow()
        // Any id other than the two accepted source constants throws IllegalArgumentException
        // before anything is stored.
        require(dataSourceId == TileServerDataSource.TOMTOM || dataSourceId == TileServerDataSource.NB_MAP_TILE) {
            "dataSourceId must be 1 or 2"
        }
        // A task that already has this key is overwritten by the new record in each branch below,
        // and its progress starts from zero.
        val key = TaskKey(dataSourceId, regionId)
        // The sum is clamped to at least 1, so an empty tar list gives totalBytes=1 and the ratio
        // checks elsewhere never see zero.
        val totalBytes = detail.tarList.sumOf { it.tarSize }.coerceAtLeast(1L)

        // Storage is checked before the network. Without enough space the record is stored as
        // FAILED_STORAGE, nothing is scheduled, and resume re-checks space later.
        val storageError = StorageGuard.checkSpace(ctx, totalBytes).exceptionOrNull()
        if (storageError != null) {
            val msg = storageError.message
            val failed = DownloadTaskRecord(
                regionId = regionId,
                dataSourceId = dataSourceId,
                state = DownloadTaskState.FAILED_STORAGE,
                clearBefore = clearBefore,
                detailJson = rawJson,
                currentTarIndex = 0,
                completedTarNames = emptyList(),
                aggregateDownloadedBytes = 0L,
                totalBytes = totalBytes,
                lastError = msg,
                updatedAt = System.currentTimeMillis()
            )
            saveRecord(failed)
            publishIfActive(key, DownloadTaskState.FAILED_STORAGE, 0L, totalBytes, null, msg)
            return
        }

        // An offline enqueue is parked as PAUSED_NETWORK; the monitor's onNetworkAvailable
        // callback later requeues it through resumeAllPausedByNetwork.
        if (!NetworkConnectivity.hasInternet(ctx)) {
            val record = DownloadTaskRecord(
                regionId = regionId,
                dataSourceId = dataSourceId,
                state = DownloadTaskState.PAUSED_NETWORK,
                clearBefore = clearBefore,
                detailJson = rawJson,
                currentTarIndex = 0,
                completedTarNames = emptyList(),
                aggregateDownloadedBytes = 0L,
                totalBytes = totalBytes,
                lastError = null,
                updatedAt = System.currentTimeMillis()
            )
            saveRecord(record)
            publishIfActive(key, DownloadTaskState.PAUSED_NETWORK, 0L, totalBytes, null, null)
            return
        }

        val record = DownloadTaskRecord(
            regionId = regionId,
            dataSourceId = dataSourceId,
            state = DownloadTaskState.QUEUED,
            clearBefore = clearBefore,
            detailJson = rawJson,
            currentTarIndex = 0,
            completedTarNames = emptyList(),
            aggregateDownloadedBytes = 0L,
            totalBytes = totalBytes,
            lastError = null,
            updatedAt = System.currentTimeMillis()
        )
        // The disk write is asynchronous, so scheduleWorkAll may start the job before the record
        // reaches disk.
        saveRecord(record)
        publishIfActive(key, DownloadTaskState.QUEUED, 0L, totalBytes, null, null)
        scheduleWorkAll()
    }

    fun pause(regionId: Int) {
        val key = TaskKey(activeDataSourceId, regionId)
        // The flag is set before cancelling so that runRegion's CancellationException handler sees
        // it and records a pause instead of rethrowing.
        pauseRequested.getOrPut(key) { AtomicBoolean(false) }.set(true)
        val job = runningJobs[key]
        // When a job is running, its catch block writes the paused state; this call only signals
        // it.
        if (job != null) {
            job.cancel()
            return
        }
        // Without a job, only queued, downloading or preparing states become PAUSED_USER. Paused
        // or failed records keep their state, but the flag stays set until startRegion clears it.
        val record = records[key] ?: return
        if (record.state == DownloadTaskState.QUEUED || record.state == DownloadTaskState.DOWNLOADING_PACKAGE ||
            record.state == DownloadTaskState.PREPARING_GLYPHS || record.state == DownloadTaskState.PREPARING_OFFLINE_DISPLAY
        ) {
            val paused = record.copy(state = DownloadTaskState.PAUSED_USER, updatedAt = System.currentTimeMillis())
            saveRecord(paused, persistNow = true)
            publishIfActive(
                key,
                DownloadTaskState.PAUSED_USER,
                record.aggregateDownloadedBytes,
                record.totalBytes,
                null,
                null
            )
        }
    }

    fun resume(regionId: Int) {
        val ctx = appContextOrThrow()
        val dataSourceId = activeDataSourceId
        val key = TaskKey(dataSourceId, regionId)
        // Clearing the flag first means that a job started by this resume is not stopped at once
        // by the engine's stop lambda.
        pauseRequested.getOrPut(key) { AtomicBoolean(false) }.set(false)
        val record = records[key]
        if (record == null) {
            Timber.tag(TAG).w("resume region=%d ds=%d ignored: no queue record", regionId, dataSourceId)
            return
        }
        // Offline resumes become PAUSED_NETWORK, whatever the previous state was.
        if (!NetworkConnectivity.hasInternet(ctx)) {
            val paused = record.copy(state = DownloadTaskState.PAUSED_NETWORK, updatedAt = System.currentTimeMillis())
            saveRecord(paused, persistNow = true)
            publishIfActive(
                key,
                DownloadTaskState.PAUSED_NETWORK,
                record.aggregateDownloadedBytes,
                record.totalBytes,
                null,
                null
            )
            return
        }
        // Only the remaining bytes are checked. For example, total 1000 with 400 downloaded needs
        // 600. If space is still short, the record keeps FAILED_STORAGE with the new message.
        if (record.state == DownloadTaskState.FAILED_STORAGE) {
            val need = record.totalBytes - record.aggregateDownloadedBytes
            val err = StorageGuard.checkSpace(ctx, need).exceptionOrNull()
            if (err != null) {
                saveRecord(
                    record.copy(
                        lastError = err.message,
                        updatedAt = System.currentTimeMillis()
                    ),
                    persistNow = true
                )
                publishIfActive(
                    key,
                    DownloadTaskState.FAILED_STORAGE,
                    record.aggregateDownloadedBytes,
                    record.totalBytes,
                    null,
                    err.message
                )
                return
            }
        }
        // A task whose tars are all done goes back to waiting for the display warm instead of
        // downloading again; every other task is queued.
        val targetState = when {
            record.state == DownloadTaskState.PREPARING_OFFLINE_DISPLAY -> DownloadTaskState.PREPARING_OFFLINE_DISPLAY
            awaitingDisplayWarm(record) -> DownloadTaskState.PREPARING_OFFLINE_DISPLAY
            else -> DownloadTaskState.QUEUED
        }
        // 断点续传：保留 completedTarNames / currentTarIndex / aggregateDownloadedBytes，不 reset
        val resumed = record.copy(
            state = targetState,
            lastError = null,
            updatedAt = System.currentTimeMillis()
        )
        saveRecord(resumed, persistNow = true)
        publishIfActive(
            key,
            targetState,
            resumed.aggregateDownloadedBytes,
            resumed.totalBytes,
            null,
            null
        )
        Timber.tag(TAG).i(
            "resume region=%d ds=%d state=%s tarIndex=%d completed=%d",
            regionId,
            dataSourceId,
            targetState,
            resumed.currentTarIndex,
            resumed.completedTarNames.size
        )
        // Warm-waiting tasks need no job; they finish through completeDisplayWarm or
        // failDisplayWarm.
        if (targetState == DownloadTaskState.QUEUED) {
            scheduleWorkAll()
        }
    }

    fun cancel(regionId: Int) {
        val key = TaskKey(activeDataSourceId, regionId)
        // The flag is removed and the job entry is taken out before cancelling. The job's
        // CancellationException handler then rethrows or hits the stale-job check, and
        // markPausedIfCurrent finds no matching job.
        pauseRequested.remove(key)
        runningJobs.remove(key)?.cancel()
        records.remove(key)
        // Rewrites every source's list on IO, not only the one that lost the record.
        scope.launch(Dispatchers.IO) {
            persistAll()
        }
        publishRemoveIfActive(regionId)
        // Cancelling the last active task can stop the foreground service; otherwise the freed
        // slot lets the next queued task start.
        maybeStopService()
        scheduleWorkAll()
    }

    fun deleteRegion(regionId: Int) {
        // The source is captured before cancel, because the install and warm-marker deletions must
        // target the same source that cancel used.
        val dataSourceId = activeDataSourceId
        cancel(regionId)
        RegionPackageStore.deleteRegionInstall(
            appContext,
            regionId,
            dataSourceId
        )
        PreviewDisplayWarmStore.clearRegion(appContext, dataSourceId, regionId)
    }

    /**
     * Lists the regions of one source that still wait for their offline display warm, whichever
     * tab is active.
     */
    fun pendingDisplayWarmRegionIds(dataSourceId: Int): Set<Int> =
        records.filter { (key, record) ->
            key.dataSourceId == dataSourceId &&
                record.state == DownloadTaskState.PREPARING_OFFLINE_DISPLAY
        }.map { it.key.regionId }.toSet()

    /** 将离线显示预热进度映射到任务总进度的 90%～100% 区间 */
    fun publishDisplayWarmProgress(regionId: Int, dataSourceId: Int, warmPercent: Int) {
        if (!::appContext.isInitialized) return
        val key = TaskKey(dataSourceId, regionId)
        val record = records[key] ?: return
        if (record.state != DownloadTaskState.PREPARING_OFFLINE_DISPLAY) return
        val total = record.totalBytes.coerceAtLeast(1L)
        val pct = warmPercent.coerceIn(0, 100)
        // Integer division makes the bar move in steps of tenths. With total=1000 and
        // warmPercent=55 (taken as the 90% tar-phase maximum the KDoc describes), the result is 5,
        // so 1000*95/100=950 bytes.
        val bytes = total * (DownloadProgress.TAR_PHASE_MAX_PERCENT + pct / 10) / 100L
        publishIfActive(
            key,
            DownloadTaskState.PREPARING_OFFLINE_DISPLAY,
            bytes,
            total,
            null,
            null
        )
        // The record keeps the derived byte count, and each call queues an asynchronous write.
        saveRecord(
            record.copy(
                state = DownloadTaskState.PREPARING_OFFLINE_DISPLAY,
                aggregateDownloadedBytes = bytes,
                updatedAt = System.currentTimeMillis()
            )
        )
    }

    /** 显示层就绪后调用：此前任务一直停留在「离线显示资源准备中」 */
    fun completeDisplayWarm(regionId: Int, dataSourceId: Int) {
        if (!::appContext.isInitialized) return
        val key = TaskKey(dataSourceId, regionId)
        val record = records[key] ?: return
        // A task that was paused or failed out of the warm state is ignored here, so it is never
        // finalized from another state.
        if (record.state != DownloadTaskState.PREPARING_OFFLINE_DISPLAY) return
        // Completion removes the record entirely rather than storing a COMPLETED state.
        finalizeCompleted(key, record)
    }

    /** 显示层准备失败时，仅将该区域标记为失败，不阻止其它任务 */
    fun failDisplayWarm(regionId: Int, dataSourceId: Int, error: String) {
        if (!::appContext.isInitialized) return
        val key = TaskKey(dataSourceId, regionId)
        val record = records[key] ?: return
        if (record.state != DownloadTaskState.PREPARING_OFFLINE_DISPLAY) return
        val failed = record.copy(
            state = DownloadTaskState.FAILED,
            lastError = error,
            updatedAt = System.currentTimeMillis()
        )
        // FAILED counts as resumable; because every tar is done, resume then sends it back to
        // PREPARING_OFFLINE_DISPLAY through awaitingDisplayWarm.
        saveRecord(failed, persistNow = true)
        publishIfActive(key, DownloadTaskState.FAILED, record.aggregateDownloadedBytes, record.totalBytes, null, error)
    }

    fun progressFor(regionId: Int): DownloadProgress? {
        // The published entry wins because it can carry the current tar name and byte counts that
        // are fresher than the last published record. Only if it is missing is a progress value
        // built from the active source's record.
        _tasks.value[regionId]?.let { return it }
        return records[TaskKey(activeDataSourceId, regionId)]?.let { record ->
            DownloadProgress(
                regionId = record.regionId,
                state = record.state,
                bytesDownloaded = record.aggregateDownloadedBytes,
                totalBytes = record.totalBytes,
                currentTarName = null,
                lastError = record.lastError
            )
        }
    }

    /**
     * Checks every source, not only the active one, and counts QUEUED tasks as resumable too.
     */
    fun hasResumableTasks(): Boolean = records.values.any {
        it.state == DownloadTaskState.PAUSED_USER ||
            it.state == DownloadTaskState.PAUSED_NETWORK ||
            it.state == DownloadTaskState.FAILED ||
            it.state == DownloadTaskState.FAILED_STORAGE ||
            it.state == DownloadTaskState.QUEUED
    }

    private fun scheduleWorkAll() {
        TileServerDataSource.allDataSourceIds.forEach { dataSourceId ->
            scheduleWorkForSource(dataSourceId)
        }
    }

    /** 每个数据源各自有独立的下载并发池 */
    @Synchronized
    private fun scheduleWorkForSource(dataSourceId: Int) {
        // Jobs are counted per source. With 1 running, 2 slots open and the two QUEUED records
        // with the oldest updatedAt start.
        val activeCount = runningJobs.keys.count { it.dataSourceId == dataSourceId }
        // Synchronized because completion handlers and public calls can schedule at the same time;
        // each pass counts and starts under the object's lock.
        if (activeCount >= MAX_CONCURRENT) return
        val slots = MAX_CONCURRENT - activeCount
        val queued = records.entries
            .asSequence()
            .filter { it.key.dataSourceId == dataSourceId }
            .filter { it.value.state == DownloadTaskState.QUEUED }
            .sortedBy { it.value.updatedAt }
            .take(slots)
            .toList()
        if (queued.isNotEmpty()) {
            // The foreground service is requested before any job of this pass starts.
            foregroundHook?.startForegroundService(appContext)
        }
        // Picked records stay QUEUED until runRegion saves DOWNLOADING_PACKAGE, so the runningJobs
        // check in startRegion and the count above keep them from starting twice.
        queued.forEach { (key, _) -> startRegion(key) }
    }

    private fun startRegion(key: TaskKey) {
        if (runningJobs.containsKey(key)) return
        val record = records[key] ?: return
        // Clears any pause flag left from an earlier pause or network loss, so the new run is not
        // stopped by the engine's stop lambda.
        pauseRequested.getOrPut(key) { AtomicBoolean(false) }.set(false)
        // The job starts only once registered, so its stale-job checks see it as current.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            runRegion(record)
        }
        runningJobs[key] = job
        // Frees the concurrency slot for this source, then pulls the next queued tasks and stops
        // the foreground service if nothing is left; a job already replaced leaves the entry of
        // the job that replaced it.
        job.invokeOnCompletion {
            runningJobs.remove(key, job)
            clearProgressThrottle(key)
            scheduleWorkAll()
            maybeStopService()
        }
        job.start()
    }

    private suspend fun runRegion(initial: DownloadTaskRecord) {
        val regionId = initial.regionId
        val dataSourceId = initial.dataSourceId
        val key = TaskKey(dataSourceId, regionId)
        // Kept so the catch blocks can check whether this job is still the one registered for the
        // key.
        val currentJob = coroutineContext[Job] ?: return
        // 续传场景：内存中的 checkpoint 可能比启动时传入的 initial 更新。
        val checkpoint = records[key] ?: initial
        try {
            // A detail that cannot be parsed becomes an IllegalStateException, which the generic
            // Exception branch records as FAILED.
            val detail = RegionJsonParser.parseDetailResponse(checkpoint.detailJson).getOrElse {
                throw IllegalStateException(it.message ?: "bad detail json")
            }
            val completed = checkpoint.completedTarNames.toMutableSet()
            // completedTarNames 非空 = 已有 zip 包下载过；续传绝不能再抹地图缓存
            val startIndex = checkpoint.currentTarIndex.coerceAtLeast(0)
            publishIfActive(
                key,
                DownloadTaskState.DOWNLOADING_PACKAGE,
                checkpoint.aggregateDownloadedBytes,
                checkpoint.totalBytes,
                null,
                null
            )
            // Writing the state without a new updatedAt leaves the scheduler's age order alone;
            // the disk write runs asynchronously.
            saveRecord(checkpoint.copy(state = DownloadTaskState.DOWNLOADING_PACKAGE))

            // For example, clearBefore=true with nothing completed gives true; the same task after
            // one finished tar gives false.
            val shouldResetCaching = checkpoint.clearBefore && completed.isEmpty()
            // The checkpoint lambda stores each engine checkpoint, and the progress lambda goes
            // through the throttle. The last lambda is the only pause signal passed in, and it
            // reports true on a requested pause or lost internet.
            RegionDownloadEngine.execute(
                appContext,
                apiClient,
                detail,
                checkpoint.detailJson,
                shouldResetCaching,
                dataSourceId,
                checkpoint,
                completed,
                startIndex,
                checkpoint.aggregateDownloadedBytes,
                { cp ->
                    saveRecord(cp.copy(state = DownloadTaskState.DOWNLOADING_PACKAGE))
                },
                { downloaded, total, current ->
                    publishProgressThrottled(key, downloaded, total, current)
                },
                {
                    val paused = pauseRequested[key]?.get() == true
                    paused || !NetworkConnectivity.hasInternet(appContext)
                }
            )

            // Re-reads the record because checkpoint and progress callbacks have been replacing it
            // during the download.
            val latest = records[key] ?: checkpoint
            // NonCancellable lets the completion or warm-wait bookkeeping finish even if a pause
            // or cancel arrives right after the package download returns.
            withContext(NonCancellable) {
                if (PreviewDisplayWarmStore.isRegionWarmed(appContext, dataSourceId, regionId)) {
                    finalizeCompleted(key, latest)
                } else {
                    // 包已下载完成，等待离线显示资源准备
                    val warming = latest.copy(
                        state = DownloadTaskState.PREPARING_OFFLINE_DISPLAY,
                        lastError = null,
                        updatedAt = System.currentTimeMillis()
                    )
                    saveRecord(warming, persistNow = true)
                    publishIfActive(
                        key,
                        DownloadTaskState.PREPARING_OFFLINE_DISPLAY,
                        warming.aggregateDownloadedBytes,
                        warming.totalBytes,
                        null,
                        null
                    )
                }
            }
        } catch (_: DownloadPausedException) {
            // The state is written only if this job is still registered; a cancelled or replaced
            // job leaves the record alone.
            markPausedIfCurrent(key, currentJob)
        } catch (e: CancellationException) {
            // A pause request or lost network turns cancellation into a paused state. Any other
            // cancellation, such as from cancel(), is rethrown and leaves the record untouched.
            if (pauseRequested[key]?.get() == true || !NetworkConnectivity.hasInternet(appContext)) {
                markPausedIfCurrent(key, currentJob)
            } else {
                throw e
            }
        } catch (e: IOException) {
            // Even an IO failure counts as a pause when a pause was requested.
            if (pauseRequested[key]?.get() == true) {
                markPausedIfCurrent(key, currentJob)
                return
            }
            // A message containing "need" or "available", or a record already in FAILED_STORAGE,
            // gives FAILED_STORAGE. Otherwise lost internet gives PAUSED_NETWORK, and anything
            // else gives FAILED.
            val state = when {
                e.message?.contains("need", ignoreCase = true) == true ||
                    records[key]?.state == DownloadTaskState.FAILED_STORAGE ->
                    DownloadTaskState.FAILED_STORAGE
                e.message?.contains("available", ignoreCase = true) == true ->
                    DownloadTaskState.FAILED_STORAGE
                !NetworkConnectivity.hasInternet(appContext) -> DownloadTaskState.PAUSED_NETWORK
                else -> DownloadTaskState.FAILED
            }
            // A record already removed, for example by cancel, is not brought back by this branch.
            records[key]?.let { record ->
                saveRecord(
                    record.copy(
                        state = state,
                        lastError = e.message,
                        updatedAt = System.currentTimeMillis()
                    )
                )
                publishIfActive(
                    key,
                    state,
                    record.aggregateDownloadedBytes,
                    record.totalBytes,
                    null,
                    e.message
                )
            }
            Timber.tag(TAG).w(e, "region=%d ds=%d failed", regionId, dataSourceId)
        } catch (e: Exception) {
            if (pauseRequested[key]?.get() == true) {
                markPausedIfCurrent(key, currentJob)
                return
            }
            // A stale job, one replaced or removed by cancel, does not overwrite the current
            // record with FAILED.
            if (runningJobs[key] != currentJob) {
                return
            }
            records[key]?.let { record ->
                saveRecord(
                    record.copy(
                        state = DownloadTaskState.FAILED,
                        lastError = e.message,
                        updatedAt = System.currentTimeMillis()
                    )
                )
                publishIfActive(
                    key,
                    DownloadTaskState.FAILED,
                    record.aggregateDownloadedBytes,
                    record.totalBytes,
                    null,
                    e.message
                )
            }
            Timber.tag(TAG).e(e, "region=%d ds=%d failed", regionId, dataSourceId)
        }
    }

    private fun pauseAllForNetwork() {
        // Covers every source. Running jobs get the flag and are cancelled, and their handlers
        // choose PAUSED_NETWORK if the network is still down by then. Idle queued or warm-waiting
        // tasks are parked directly.
        records.forEach { (key, record) ->
            if (runningJobs.containsKey(key)) {
                pauseRequested.getOrPut(key) { AtomicBoolean(false) }.set(true)
                runningJobs[key]?.cancel()
            } else if (record.state == DownloadTaskState.QUEUED ||
                record.state == DownloadTaskState.PREPARING_OFFLINE_DISPLAY
            ) {
                saveRecord(record.copy(state = DownloadTaskState.PAUSED_NETWORK))
                publishIfActive(
                    key,
                    DownloadTaskState.PAUSED_NETWORK,
                    record.aggregateDownloadedBytes,
                    record.totalBytes,
                    null,
                    null
                )
            }
        }
    }

    /**
     * Only PAUSED_NETWORK records move; user pauses and failures stay. The pause flags are not
     * cleared here, because startRegion resets them when work starts.
     */
    private fun resumeAllPausedByNetwork() {
        records.values
            .filter { it.state == DownloadTaskState.PAUSED_NETWORK }
            .forEach { record ->
                val key = TaskKey(record.dataSourceId, record.regionId)
                val next = when {
                    awaitingDisplayWarm(record) ->
                        DownloadTaskState.PREPARING_OFFLINE_DISPLAY
                    else -> DownloadTaskState.QUEUED
                }
                saveRecord(
                    record.copy(
                        state = next,
                        updatedAt = System.currentTimeMillis()
                    )
                )
                publishIfActive(
                    key,
                    next,
                    record.aggregateDownloadedBytes,
                    record.totalBytes,
                    null,
                    null
                )
            }
        // A single scheduling pass after all records are updated starts the newly queued tasks.
        scheduleWorkAll()
    }

    private fun awaitingDisplayWarm(record: DownloadTaskRecord): Boolean {
        val total = record.totalBytes.coerceAtLeast(1L)
        // A task counts as "awaiting warm" only if every tar of its detail finished and aggregate
        // bytes reached 90% of total, the floor publishDisplayWarmProgress writes; e.g. total=1000
        // needs >=900 bytes and all tar names in completedTarNames.
        val tarNames = RegionJsonParser.parseDetailResponse(record.detailJson).getOrNull()
            ?.tarList?.map { it.tarName } ?: return false
        // An empty completed list always fails here, even when the detail has no tars and
        // containsAll would trivially pass. An unparsable detail already returned false above.
        return record.completedTarNames.isNotEmpty() &&
            record.completedTarNames.containsAll(tarNames) &&
            record.aggregateDownloadedBytes >= total * DownloadProgress.TAR_PHASE_MAX_PERCENT / 100L &&
            !PreviewDisplayWarmStore.isRegionWarmed(appContext, record.dataSourceId, record.regionId)
    }

    /**
     * Publishes COMPLETED with downloaded equal to total, drops the record, rewrites only this
     * source's list and then removes the region from the published map.
     */
    private fun finalizeCompleted(key: TaskKey, record: DownloadTaskRecord) {
        val total = record.totalBytes.coerceAtLeast(1L)
        publishIfActive(key, DownloadTaskState.COMPLETED, total, total, null, null)
        records.remove(key)
        scope.launch(Dispatchers.IO) {
            persistForSource(key.dataSourceId)
        }
        publishRemoveIfActive(key.regionId)
        maybeStopService()
    }

    private fun markPausedIfCurrent(key: TaskKey, job: Job) {
        // A missing entry, such as after cancel, also counts as stale, so nothing is written.
        if (runningJobs[key] != job) return
        markPaused(key)
    }

    private fun markPaused(key: TaskKey) {
        // The network state at the moment of the call decides between the two paused states, not
        // the reason the job stopped.
        val state = if (!NetworkConnectivity.hasInternet(appContext)) {
            DownloadTaskState.PAUSED_NETWORK
        } else {
            DownloadTaskState.PAUSED_USER
        }
        records[key]?.let { record ->
            val paused = record.copy(
                state = state,
                lastError = null,
                updatedAt = System.currentTimeMillis()
            )
            saveRecord(paused, persistNow = true)
            publishIfActive(key, state, record.aggregateDownloadedBytes, record.totalBytes, null, null)
        }
    }

    /** 更新内存中的任务记录；persistNow 为 true 时同步落盘，否则在 IO 线程异步写入 */
    private fun saveRecord(record: DownloadTaskRecord, persistNow: Boolean = false) {
        // The key comes from the record's own fields, so the record decides which source list it
        // joins.
        val key = TaskKey(record.dataSourceId, record.regionId)
        records[key] = record
        if (persistNow) {
            // Synchronous writes happen on the caller's thread and may wait for persistLock.
            persistForSource(record.dataSourceId)
        } else {
            scope.launch(Dispatchers.IO) { persistForSource(record.dataSourceId) }
        }
    }

    private fun persistAll() {
        TileServerDataSource.allDataSourceIds.forEach { persistForSource(it) }
    }

    private fun persistForSource(dataSourceId: Int) {
        // Writes the whole list for one source each time; writes run one at a time and each
        // takes its snapshot under the lock, so a later write never stores older state.
        synchronized(persistLock) {
            // The snapshot is taken inside the lock from the live map, so the write reflects every
            // save made before the lock was acquired.
            val list = records.entries
                .asSequence()
                .filter { it.key.dataSourceId == dataSourceId }
                .map { it.value }
                .toList()
            DownloadQueueStore.write(appContext, dataSourceId, list)
        }
    }

    /** 仅将当前数据源的任务发布到 StateFlow */
    private fun refreshPublishedTasks() {
        // Replaces the whole map, so the previous source's regions disappear from the flow, and
        // every current tar name is reset to null.
        val tabTasks = records.entries
            .asSequence()
            .filter { it.key.dataSourceId == activeDataSourceId }
            .associate { (key, r) ->
                key.regionId to DownloadProgress(
                    regionId = r.regionId,
                    state = r.state,
                    bytesDownloaded = r.aggregateDownloadedBytes,
                    totalBytes = r.totalBytes,
                    currentTarName = null,
                    lastError = r.lastError
                )
            }
        _tasks.value = tabTasks
    }

    private fun publishIfActive(
        key: TaskKey,
        state: DownloadTaskState,
        downloaded: Long,
        total: Long,
        tarName: String?,
        error: String?
    ) {
        // Updates for a source that is not shown only reach records and disk;
        // refreshPublishedTasks surfaces them when that source becomes active.
        if (key.dataSourceId != activeDataSourceId) return
        publish(key.regionId, state, downloaded, total, tarName, error)
    }

    private fun publishProgressThrottled(
        key: TaskKey,
        downloaded: Long,
        total: Long,
        tarName: String,
        force: Boolean = false
    ) {
        // The first call for a task always publishes, because lastTar is null while tarName is
        // not.
        val now = SystemClock.elapsedRealtime()
        val lastAt = progressPublishAt[key] ?: 0L
        val lastTar = progressPublishTar[key]
        // Skipped updates only change the in-memory record and leave the flow and disk alone. For
        // example, the same tar 100 ms after the last publish with bytes still short of total is
        // skipped; a new tar, 250 ms passed, or downloaded>=total publishes.
        if (!force &&
            tarName == lastTar &&
            now - lastAt < PROGRESS_PUBLISH_INTERVAL_MS &&
            downloaded < total
        ) {
            records[key]?.let { record ->
                if (record.aggregateDownloadedBytes != downloaded || record.totalBytes != total) {
                    records[key] = record.copy(
                        state = DownloadTaskState.DOWNLOADING_PACKAGE,
                        aggregateDownloadedBytes = downloaded,
                        totalBytes = total
                    )
                }
            }
            return
        }
        progressPublishAt[key] = now
        progressPublishTar[key] = tarName
        publishIfActive(key, DownloadTaskState.DOWNLOADING_PACKAGE, downloaded, total, tarName, null)
        // Publishing also saves the record, which queues an asynchronous write of the source list.
        records[key]?.let { record ->
            saveRecord(
                record.copy(
                    state = DownloadTaskState.DOWNLOADING_PACKAGE,
                    aggregateDownloadedBytes = downloaded,
                    totalBytes = total
                )
            )
        }
    }

    /**
     * Called from the job's completion handler, so the next run's first progress for this task
     * publishes at once.
     */
    private fun clearProgressThrottle(key: TaskKey) {
        progressPublishAt.remove(key)
        progressPublishTar.remove(key)
    }

    private fun publish(
        regionId: Int,
        state: DownloadTaskState,
        downloaded: Long,
        total: Long,
        tarName: String?,
        error: String?
    ) {
        // update retries the copy-and-put if another thread changed the map in between, so
        // concurrent publishes for different regions are not lost.
        _tasks.update { current ->
            current.toMutableMap().apply {
                put(
                    regionId,
                    DownloadProgress(
                        regionId = regionId,
                        state = state,
                        bytesDownloaded = downloaded,
                        totalBytes = total,
                        currentTarName = tarName,
                        lastError = error
                    )
                )
            }
        }
    }

    private fun publishRemoveIfActive(regionId: Int) {
        // Only a region currently in the published map is removed, and that map holds just the
        // active source's entries.
        if (_tasks.value.containsKey(regionId)) {
            publishRemove(regionId)
        }
    }

    private fun publishRemove(regionId: Int) {
        _tasks.update { it.toMutableMap().apply { remove(regionId) } }
    }

    private fun maybeStopService() {
        // The service stays up while any job is registered or any source still has a QUEUED or
        // warm-waiting record.
        if (runningJobs.isNotEmpty()) return
        val hasQueued = records.values.any {
            it.state == DownloadTaskState.QUEUED ||
                it.state == DownloadTaskState.PREPARING_OFFLINE_DISPLAY
        }
        if (hasQueued) return
        val hook = foregroundHook
        if (hook != null) {
            if (hook.isForegroundEstablished()) {
                hook.stopForegroundService(appContext)
            } else {
                // 前台服务尚未建立，改为异步停止
                scope.launch {
                    hook.stopForegroundService(appContext)
                }
            }
        }
    }

    /**
     * Throws IllegalStateException with its message when init has not run.
     */
    private fun appContextOrThrow(): Context {
        check(::appContext.isInitialized) {
            "RegionalOfflineDownloadOrchestrator.init() first"
        }
        return appContext
    }
}
