/*
 * Runs a seed through seed, which first resets the per-run state (run id, config, results,
 * failures, catalog bodies, cancel flag, throttle) and then seeds each id of DATA_SOURCE_IDS in
 * turn on an IO coroutine through seedDataSource. Every step except verification goes through
 * runStep, which records a non-cancellation exception as a failure and returns null, so later
 * steps and the other data source still run. All progress goes through the synchronized update,
 * which folds a change into current and hands it to publish; publish emits at once when forced and
 * otherwise only when the throttle allows. cancel sets a volatile flag, which the package
 * downloads poll, and cancels the running job. writeFailureReport reads whatever state the last
 * run left in these fields.
 */
package ai.garvevel.maps.regionaloffline.ambient.seeder

import ai.garvevel.maps.core.MapView
import ai.garvevel.maps.regionaloffline.ambient.catalog.AmbientGlyphHttpPrefetcher
import ai.garvevel.maps.regionaloffline.ambient.catalog.AmbientResourceCatalog
import ai.garvevel.maps.regionaloffline.ambient.probe.AmbientReadinessProbe
import ai.garvevel.maps.regionaloffline.ambient.seeder.warm.AmbientEngineDisplayWarmer
import ai.garvevel.maps.regionaloffline.ambient.seeder.warm.AmbientWarmJsonParser
import ai.garvevel.maps.regionaloffline.ambient.seeder.warm.AmbientWarmPackageInstaller
import ai.garvevel.maps.regionaloffline.ambient.seeder.warm.AmbientWarmPlan
import ai.garvevel.maps.regionaloffline.ambient.seeder.warm.AmbientWarmRegionPick
import ai.garvevel.maps.regionaloffline.ambient.seeder.warm.AmbientWarmRegionSelector
import ai.garvevel.maps.regionaloffline.ambient.seeder.warm.AmbientWarmStorage
import ai.garvevel.maps.regionaloffline.ambient.seeder.warm.AmbientWarmTarUnpacker
import ai.garvevel.maps.regionaloffline.release_v2.client.OfflineDataSource
import ai.garvevel.maps.regionaloffline.release_v2.client.RegionalOfflineConfig
import ai.garvevel.maps.regionaloffline.release_v2.internal.RegionalApiClient
import android.content.Context
import android.os.Bundle
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject
import timber.log.Timber
import ai.garvevel.maps.regionaloffline.ambient.catalog.AmbientDataSource

/**
 * Seeds the ambient cache of data sources 1 and 2, one after the other, through the steps of
 * [AmbientSeederStep]: plan the warm regions, fetch the styles (and their TileJSON), display-warm
 * the planned regions in a hidden map, fetch glyphs and sprites, then verify with the readiness
 * probe.
 */
public class AmbientSeederCoordinator(context: Context) {

    /**
     * The application context is kept rather than the caller's, so a long run does not hold on to
     * an activity context.
     */
    private val appContext = context.applicationContext
    /**
     * Reset at the start of each seed, so the first unforced update of a run is not held back by
     * the previous run's timing.
     */
    private val throttle = AmbientSeederProgressThrottle()
    /**
     * The same policy is passed to every download and is used to report how many attempts a FAILED
     * download made, so both must stay one object.
     */
    private val retryPolicy = AmbientSeederRetryPolicy.DEFAULT

    /** Every change is kept here; [progress] receives it as [publish] allows. */
    @Volatile
    private var current = AmbientSeederProgressSnapshot.initial()
    /**
     * Starts from the same initial snapshot as current, so collectors see an idle value before any
     * seed has run.
     */
    private val _progress = MutableStateFlow(current)

    /**
     * Progress of the current or last run. Step and status changes are published at once; the
     * item counts within a step at most once per throttle interval.
     */
    public val progress: StateFlow<AmbientSeederProgressSnapshot> = _progress.asStateFlow()

    /**
     * Regenerated at each seed, so a report tags its failures with the id of the last run started,
     * even if that run is still going.
     */
    private var seederRunId = UUID.randomUUID().toString()
    private var lastSeedConfig: AmbientSeederConfig? = null
    /**
     * Set only in the finally of seed, so it stays null until a first run has ended.
     */
    private var lastSeedFinishedAt: String? = null
    /**
     * Replaced by a new list after each data source rather than mutated, so a reader always sees a
     * complete list.
     */
    private var seedResults: List<AmbientSeedResultSnapshot> = emptyList()
    /**
     * Written from the IO coroutine and read by writeFailureReport and the verification check,
     * hence a list that tolerates concurrent reads and adds.
     */
    private val failures = CopyOnWriteArrayList<AmbientSeedFailure>()

    /** Region list bodies fetched in S0, by data source; the report's catalog snapshot. */
    private val catalogBodies = ConcurrentHashMap<Int, String>()

    /**
     * Non-null only while seed waits on its work, so cancel outside a run only sets the flag.
     */
    @Volatile
    private var runJob: Job? = null

    /**
     * Set by cancel, cleared when a seed starts, and polled by the package downloads so a long
     * transfer can stop early.
     */
    @Volatile
    private var cancelRequested = false

    /**
     * Runs a seed for data sources 1 and 2. [owner] (a ComponentActivity or an attached Fragment)
     * hosts the hidden map of the display warm. Step failures are recorded and the run goes on;
     * each data source ends in SUCCESS, PARTIAL_FAILURE or FAILED, or CANCELLED after [cancel].
     *
     * @return one result per data source that reached verification
     */
    public suspend fun seed(
        config: AmbientSeederConfig,
        owner: LifecycleOwner,
        savedInstanceState: Bundle? = null,
    ): List<AmbientSeedResultSnapshot> = coroutineScope {
        // A cancel() made before this point does not carry over, since cancelRequested is cleared
        // below along with the other per-run fields.
        seederRunId = UUID.randomUUID().toString()
        lastSeedConfig = config
        seedResults = emptyList()
        failures.clear()
        catalogBodies.clear()
        cancelRequested = false
        throttle.reset()
        // Forced so observers see running = true at once, with both data source entries back to
        // idle at 0 %.
        update(force = true) { AmbientSeederProgressSnapshot.initial().copy(running = true) }
        Timber.tag(TAG).i("seed START run=%s maps=%s", seederRunId, config.mapsBaseUrl)
        // The data sources run one after the other: the second starts only once the first has
        // passed verification.
        val work = async(Dispatchers.IO) {
            for (dataSourceId in DATA_SOURCE_IDS) {
                seedResults = seedResults + seedDataSource(dataSourceId, config, owner, savedInstanceState)
            }
        }
        runJob = work
        // cancel() may run after the flag was cleared but before runJob was set, when it found no
        // job to cancel; this check cancels the work then.
        if (cancelRequested) work.cancel()
        try {
            // Throws CancellationException both when cancel() stopped the work and when the
            // caller's scope was cancelled.
            work.await()
        } catch (e: CancellationException) {
            // Entries still RUNNING or IDLE become CANCELLED; a data source that had already
            // finished keeps its outcome.
            markCancelled()
            // Rethrown only when the caller's own scope was cancelled, not after cancel().
            ensureActive()
        } finally {
            // Runs on every exit, so running is reset to false and the finish time stamped after a
            // success, a cancel or an exception alike.
            runJob = null
            lastSeedFinishedAt = utcNow()
            update(force = true) { it.copy(running = false) }
            Timber.tag(TAG).i("seed END run=%s failures=%d", seederRunId, failures.size)
        }
        // After a cancel this holds only the data sources that reached verification before it.
        seedResults
    }

    /** Stops a running seed; the data sources not yet finished end as CANCELLED. */
    public fun cancel() {
        // The flag is set first so that a seed still before its job assignment sees it, and
        // downloads in progress abort on their next poll.
        cancelRequested = true
        runJob?.cancel()
    }

    /**
     * Builds the failure report of the last run (readiness diagnostics are taken now, which
     * realigns the tile server per data source) and writes it into [dir].
     */
    public fun writeFailureReport(dir: File): AmbientSeedFailureReport {
        // Reads current rather than the published value, so the report holds the latest counts
        // even where the throttle held them back.
        val report = AmbientSeedFailureReport(
            generatedAt = utcNow(),
            seederRunId = seederRunId,
            failures = failures.toList(),
            environment = AmbientSeederDiagnostics.buildEnvironment(appContext),
            ambientDatabase = AmbientSeederDiagnostics.buildAmbientDatabase(appContext),
            lastSeedConfig = lastSeedConfig,
            lastSeedFinishedAt = lastSeedFinishedAt,
            progress = current,
            seedResults = seedResults,
            diagnostics = AmbientSeederDiagnostics.buildAll(appContext),
            catalogSnapshot = catalogBodies.takeIf { it.isNotEmpty() }?.let { bodies ->
                JSONObject().apply {
                    // Sorted by id, so the snapshot lists ds1 before ds2; a body is only stored
                    // after the list parser accepted it.
                    bodies.toSortedMap().forEach { (dataSourceId, body) -> put("ds$dataSourceId", JSONObject(body)) }
                }
            },
        )
        report.writeToDir(dir)
        return report
    }

    private suspend fun seedDataSource(
        dataSourceId: Int,
        config: AmbientSeederConfig,
        owner: LifecycleOwner,
        savedInstanceState: Bundle?,
    ): AmbientSeedResultSnapshot {
        // Forced, so the switch to RUNNING is visible before the plan download begins.
        updateDataSource(dataSourceId, force = true) { it.copy(status = AmbientSeederStatus.RUNNING) }
        // A client per data source, configured with that source and the run's server root.
        val api = RegionalApiClient(
            RegionalOfflineConfig(
                mapsBaseUrl = config.mapsBaseUrl,
                dataSource = OfflineDataSource.fromId(dataSourceId),
            ),
        )

        val listUrl = api.regionsListUrl(dataSourceId)
        // A failed plan yields null; the region list body is kept for the report only once it has
        // parsed.
        val plan = runStep(dataSourceId, AmbientSeederStep.S0_PLAN, "regions", listUrl, "PLAN_FAILED") {
            val body = api.get(listUrl).getOrThrow()
            val (total, items) = AmbientWarmJsonParser.parseListResponse(body).getOrThrow()
            catalogBodies[dataSourceId] = body
            AmbientWarmRegionSelector.select(
                items,
                dataSourceId,
                config.mapsBaseUrl,
                catalogTotal = total,
                maxRegions = config.maxWarmRegionsPerDs,
                seed = config.warmSeed,
            )
        }
        // A failed plan counts as zero regions.
        val regionCount = plan?.regionCount ?: 0
        // TOMTOM goes to planDs1 and any other id to planDs2.
        update(force = true) { snapshot ->
            if (dataSourceId == AmbientDataSource.TOMTOM) snapshot.copy(planDs1 = plan) else snapshot.copy(planDs2 = plan)
        }
        updateDataSource(dataSourceId, force = true) { it.copy(warmPlanRegionCount = regionCount) }

        // Session prep runs first, then the styles are downloaded; a failure of either is recorded
        // as STYLE_FAILED.
        runStep(dataSourceId, AmbientSeederStep.S1_STYLE, "styles", "", "STYLE_FAILED") {
            AmbientSeederSessionPrep.prepare(appContext, dataSourceId)
            val styles = AmbientResourceCatalog.styleEntries(dataSourceId)
            downloadEntries(dataSourceId, AmbientSeederStep.S1_STYLE, styles)
            // TileJSON has no step of its own: its URLs come from the cached styles and the probe
            // counts it into stylesReady, so it is fetched with the styles.
            val tileJson = AmbientResourceCatalog.tileJsonPrefetchEntries(appContext, dataSourceId)
            // Counting continues after the styles: with 2 styles and 3 TileJSON entries the
            // progress reads 1/2, 2/2, then 3/5, 4/5, 5/5.
            downloadEntries(dataSourceId, AmbientSeederStep.S1_STYLE, tileJson, styles.size, styles.size + tileJson.size)
        }

        runStep(dataSourceId, AmbientSeederStep.S2_REGION_WARM, "display warm", "", "REGION_WARM_FAILED") {
            // With no plan or no picks the step is entered and left without warming anything and
            // without recording a failure.
            if (plan != null && plan.allPicks.isNotEmpty()) {
                warmRegions(dataSourceId, api, plan, owner, savedInstanceState)
            }
        }

        runStep(dataSourceId, AmbientSeederStep.S3_GLYPH_HTTP, "glyphs", "", "GLYPH_PREFETCH_FAILED") {
            // getOrThrow turns a failed Result into an exception, which runStep records as
            // GLYPH_PREFETCH_FAILED.
            AmbientGlyphHttpPrefetcher.ensureGlyphsReady(appContext, dataSourceId) { done, total, label ->
                stepProgress(dataSourceId, done, total, label)
            }.getOrThrow()
        }

        runStep(dataSourceId, AmbientSeederStep.S4_SPRITE_RATIO, "sprites", "", "SPRITE_FAILED") {
            // Each entry's URL is replaced with the resolved one; a blank result is later recorded
            // as "no download URL" with 0 attempts.
            val entries = AmbientResourceCatalog.spriteExportEntries(appContext, dataSourceId).map { entry ->
                entry.copy(downloadUrl = AmbientResourceCatalog.resolveSpriteDownloadUrl(dataSourceId, entry.cacheKey))
            }
            downloadEntries(dataSourceId, AmbientSeederStep.S4_SPRITE_RATIO, entries)
        }

        // Verification is not wrapped in runStep, so an exception from the probe is not caught
        // here.
        enterStep(dataSourceId, AmbientSeederStep.S5_VERIFY)
        val probe = AmbientReadinessProbe.probe(appContext, dataSourceId)
        // Ready without any recorded failure is a success; ready despite failures (e.g. a region
        // that did not warm) a partial failure; not ready a failure.
        val failed = failures.any { it.dataSourceId == dataSourceId }
        // failed counts every recorded failure of this data source, including single entry
        // downloads: e.g. a seedReady probe with one 404 sprite gives PARTIAL_FAILURE.
        val result = AmbientSeedResultSnapshot(
            dataSourceId = dataSourceId,
            success = probe.seedReady && !failed,
            partialFailure = probe.seedReady && failed,
            warmPlanRegionCount = regionCount,
            probe = probe,
        )
        val status = when {
            result.success -> AmbientSeederStatus.SUCCESS
            result.partialFailure -> AmbientSeederStatus.PARTIAL_FAILURE
            else -> AmbientSeederStatus.FAILED
        }
        // Forced, and sets 1/1 and 100 % whatever the outcome, so the entry always ends complete.
        updateDataSource(dataSourceId, force = true) {
            it.copy(
                status = status,
                stepProgressCurrent = 1,
                stepProgressTotal = 1,
                overallPercent = 100,
                message = "seedReady=${probe.seedReady}",
            )
        }
        Timber.tag(TAG).i("seed ds=%d status=%s probe=%s", dataSourceId, status, probe)
        return result
    }

    /**
     * Downloads, installs and display-warms each planned region in turn, in one hidden map. A
     * region that fails is recorded and the next one goes on.
     */
    private suspend fun warmRegions(
        dataSourceId: Int,
        api: RegionalApiClient,
        plan: AmbientWarmPlan,
        owner: LifecycleOwner,
        savedInstanceState: Bundle?,
    ) {
        // The unpacked packages serve only the warm: leftovers of an earlier run are dropped, and
        // each region folder once its warm is over.
        AmbientWarmStorage.clearDataSource(appContext, dataSourceId)
        // The hidden map is built and started on the main thread, hosted by the given lifecycle
        // owner.
        val host = withContext(Dispatchers.Main) {
            HiddenMapViewHost(owner, savedInstanceState).apply { start() }
        }
        try {
            // Throws IllegalStateException, which runStep records as REGION_WARM_FAILED for the
            // whole step; the host is still stopped by the finally.
            val mapView = host.engineMapView ?: error("hidden map view not started")
            val picks = plan.allPicks
            // The count shows regions already done, so the third of 10 picks is announced as 2/10
            // before its warm starts.
            picks.forEachIndexed { index, pick ->
                updateDataSource(dataSourceId, force = true) {
                    it.copy(
                        stepProgressCurrent = index,
                        stepProgressTotal = picks.size,
                        overallPercent = percent(AmbientSeederStep.S2_REGION_WARM, index, picks.size),
                        currentWarmCountry = pick.country,
                        currentWarmRegionLabel = pick.displayName,
                        message = pick.displayName,
                    )
                }
                // Cancellation is rethrown so a cancel ends the loop instead of being recorded as
                // a region failure.
                try {
                    warmRegion(dataSourceId, api, pick, mapView)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Timber.tag(TAG).w(e, "warm failed ds=%d region=%d", dataSourceId, pick.regionId)
                    recordFailure(
                        dataSourceId,
                        AmbientSeederStep.S2_REGION_WARM,
                        pick.displayName,
                        "",
                        api.regionDetailUrl(pick.regionId, dataSourceId),
                        1,
                        "REGION_WARM_FAILED",
                        e.message ?: e.toString(),
                    )
                } finally {
                    // The region folder is deleted whether the warm worked or not.
                    AmbientWarmStorage.deleteRegionDir(appContext, dataSourceId, pick.regionId)
                }
            }
            // Not forced and may be held back, but the forced update in the finally publishes
            // current, which already holds these counts.
            stepProgress(dataSourceId, picks.size, picks.size, null)
        } finally {
            // NonCancellable lets the host be stopped on the main thread even while the coroutine
            // is being cancelled.
            withContext(NonCancellable + Dispatchers.Main) { host.stop() }
            updateDataSource(dataSourceId, force = true) {
                it.copy(currentWarmCountry = null, currentWarmRegionLabel = null)
            }
        }
    }

    private suspend fun warmRegion(
        dataSourceId: Int,
        api: RegionalApiClient,
        pick: AmbientWarmRegionPick,
        mapView: MapView,
    ) {
        // A failed request or an unparseable detail both throw, and warmRegions records the region
        // as failed.
        val detail = api.get(api.regionDetailUrl(pick.regionId, dataSourceId))
            .mapCatching { AmbientWarmJsonParser.parseDetailResponse(it).getOrThrow() }
            .getOrThrow()
        val regionRoot = AmbientWarmStorage.regionDir(appContext, dataSourceId, pick.regionId)
        val dbPaths = mutableListOf<String>()
        for (tar in detail.tarList) {
            // Each package is downloaded to a cache file that is deleted right after install,
            // whether install succeeded or not.
            val downloaded = File(appContext.cacheDir, "ambient_seeder_warm/ds$dataSourceId/${tar.tarName}")
            try {
                api.downloadRegionalPackage(
                    api.packageUrl(tar.tarName, dataSourceId),
                    downloaded,
                    tar.tarSize,
                    onProgress = { read, total ->
                        stepProgressMessage(dataSourceId, "${pick.displayName}: ${tar.tarName} $read/$total")
                    },
                    shouldAbort = { cancelRequested },
                )
                AmbientWarmPackageInstaller.installDownloadedPackage(downloaded, regionRoot, tar.stem).getOrThrow()
            } finally {
                downloaded.delete()
            }
            // Finds the tar layout stem/stem.db and the raw SQLite install stem/stem alike.
            AmbientWarmTarUnpacker.resolveDbRelativePath(regionRoot, tar.stem)
                ?.let { dbPaths.add(File(regionRoot, it).absolutePath) }
        }
        // When no package stem resolved to a DB, every DB found under the region folder is warmed
        // instead.
        if (dbPaths.isEmpty()) dbPaths.addAll(AmbientWarmTarUnpacker.collectDbAbsolutePaths(regionRoot))
        // The style index is zero-based and shown one-based: index 0 of 3 reads "1/3".
        AmbientEngineDisplayWarmer.warmRegion(appContext, mapView, dbPaths) { styleIndex, total, styleName ->
            stepProgressMessage(dataSourceId, "${pick.displayName}: $styleName ${styleIndex + 1}/$total")
        }
    }

    /**
     * Downloads [entries] one by one, counted from [done] of [total] in the step's progress;
     * anything not stored is recorded as a failure of [step].
     */
    private suspend fun downloadEntries(
        dataSourceId: Int,
        step: AmbientSeederStep,
        entries: List<AmbientResourceCatalog.AmbientResourceEntry>,
        done: Int = 0,
        total: Int = entries.size,
    ) {
        // Entries are downloaded one at a time, and a failed entry does not stop the rest.
        entries.forEachIndexed { index, entry ->
            val outcome = AmbientResourceHttp.downloadEntry(appContext, entry, dataSourceId, retryPolicy)
            // Any outcome other than STORED, including a 404, is recorded as a failure of the
            // step.
            if (outcome != AmbientResourceHttp.DownloadOutcome.STORED) {
                val noUrl = entry.downloadUrl.isBlank()
                // Only the outcome comes back: a FAILED download used every attempt (none without
                // a URL), and a 404 ends the attempts, counted as one.
                recordFailure(
                    dataSourceId,
                    step,
                    entry.label,
                    entry.cacheKey,
                    entry.downloadUrl,
                    when {
                        noUrl -> 0
                        outcome == AmbientResourceHttp.DownloadOutcome.FAILED -> retryPolicy.maxAttempts
                        else -> 1
                    },
                    outcome.name,
                    when {
                        noUrl -> "no download URL"
                        outcome == AmbientResourceHttp.DownloadOutcome.FAILED -> "download failed"
                        else -> "HTTP 404, cache key excluded"
                    },
                )
            }
            // Advances after each entry, stored or not, and is throttled, so not every count is
            // published.
            stepProgress(dataSourceId, done + index + 1, total, entry.label)
        }
    }

    /**
     * Runs one step; an exception other than cancellation is recorded as a failure of the step
     * with [errorCode], and null is returned.
     */
    private suspend fun <T> runStep(
        dataSourceId: Int,
        step: AmbientSeederStep,
        label: String,
        downloadUrl: String,
        errorCode: String,
        block: suspend () -> T,
    ): T? {
        // Forced, so the step change shows at once even when the block fails right away.
        enterStep(dataSourceId, step)
        return try {
            block()
        } catch (e: CancellationException) {
            // Rethrown so a cancel ends the run instead of being recorded as a failure of the
            // step.
            throw e
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "step %s failed ds=%d", step, dataSourceId)
            // A step failure has no cache key and counts as one attempt.
            recordFailure(dataSourceId, step, label, "", downloadUrl, 1, errorCode, e.message ?: e.toString())
            null
        }
    }

    private fun enterStep(dataSourceId: Int, step: AmbientSeederStep) {
        // Counts go back to 0/0, so the percentage is the start of the step: ordinal * 100 /
        // number of steps.
        updateDataSource(dataSourceId, force = true) {
            it.copy(
                currentStep = step,
                stepProgressCurrent = 0,
                stepProgressTotal = 0,
                overallPercent = percent(step, 0, 0),
                message = null,
            )
        }
    }

    private fun stepProgress(dataSourceId: Int, done: Int, total: Int, message: String?) {
        // Unforced; the percentage uses whichever step the snapshot currently holds.
        updateDataSource(dataSourceId, force = false) {
            it.copy(
                stepProgressCurrent = done,
                stepProgressTotal = total,
                overallPercent = percent(it.currentStep, done, total),
                message = message,
            )
        }
    }

    private fun stepProgressMessage(dataSourceId: Int, message: String) {
        updateDataSource(dataSourceId, force = false) { it.copy(message = message) }
    }

    private fun recordFailure(
        dataSourceId: Int,
        step: AmbientSeederStep,
        label: String,
        cacheKey: String,
        downloadUrl: String,
        attempts: Int,
        errorCode: String,
        errorMessage: String,
    ) {
        // Added before the progress update, so the verification check sees it even if the
        // lastError change is throttled.
        failures.add(
            AmbientSeedFailure(
                dataSourceId = dataSourceId,
                step = step.name,
                label = label,
                cacheKey = cacheKey,
                downloadUrl = downloadUrl,
                attempts = attempts,
                lastErrorCode = errorCode,
                lastErrorMessage = errorMessage,
            ),
        )
        updateDataSource(dataSourceId, force = false) { it.copy(lastError = "$errorCode $label: $errorMessage") }
    }

    private fun markCancelled() {
        // Forced, so the CANCELLED states show at once.
        update(force = true) { snapshot ->
            snapshot.copy(ds1 = cancelledIfOpen(snapshot.ds1), ds2 = cancelledIfOpen(snapshot.ds2))
        }
    }

    private fun cancelledIfOpen(progress: AmbientDataSourceProgress): AmbientDataSourceProgress =
        if (progress.status == AmbientSeederStatus.RUNNING || progress.status == AmbientSeederStatus.IDLE) {
            progress.copy(status = AmbientSeederStatus.CANCELLED)
        } else {
            progress
        }

    /**
     * TOMTOM updates ds1; any other id updates ds2.
     */
    private fun updateDataSource(
        dataSourceId: Int,
        force: Boolean,
        transform: (AmbientDataSourceProgress) -> AmbientDataSourceProgress,
    ) {
        update(force) { snapshot ->
            if (dataSourceId == AmbientDataSource.TOMTOM) {
                snapshot.copy(ds1 = transform(snapshot.ds1))
            } else {
                snapshot.copy(ds2 = transform(snapshot.ds2))
            }
        }
    }

    /**
     * Synchronized so two updates cannot both read the same current and one lose the other's
     * change, and so each emit carries the value just built.
     */
    @Synchronized
    private fun update(force: Boolean, transform: (AmbientSeederProgressSnapshot) -> AmbientSeederProgressSnapshot) {
        current = transform(current)
        publish(force)
    }

    private fun publish(force: Boolean) {
        // A throttled change stays in current and is emitted with the next update that passes.
        if (force || throttle.shouldEmit()) {
            _progress.value = current
        }
    }

    private fun percent(step: AmbientSeederStep?, done: Int, total: Int): Int {
        val ordinal = step?.ordinal ?: 0
        // done is capped at total and a total of 0 counts as 0: e.g. 12 of 10 counts as 100.
        val within = if (total > 0) done.coerceAtMost(total) * 100 / total else 0
        // Integer division: for a step of ordinal 2 among 6 entries, 5 of 10 done gives (200 + 50)
        // / 6 = 41.
        return (ordinal * 100 + within) / AmbientSeederStep.entries.size
    }

    /**
     * A new formatter per call, since SimpleDateFormat instances are not thread-safe.
     */
    private fun utcNow(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date())

    private companion object {
        const val TAG = "AmbientCacheSeeder"
        // The data sources are seeded in this order.
        val DATA_SOURCE_IDS = listOf(AmbientDataSource.TOMTOM, AmbientDataSource.NB_MAP_TILE)
    }
}
