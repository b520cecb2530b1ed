package ai.garvevel.maps.regionaloffline.release_v2.internal

import ai.garvevel.maps.regionaloffline.ambient.bundle.AmbientResourceImporter
import ai.garvevel.maps.regionaloffline.release_v2.client.PreviewBundleImportStatus
import ai.garvevel.maps.regionaloffline.release_v2.client.RegionalOfflineConfig
import ai.garvevel.maps.regionaloffline.release_v2.preview.store.PreviewResourceImporter
import ai.garvevel.maps.regionaloffline.release_v2.preview.store.PreviewResourceMarkerStore
import android.content.Context
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

/**
 * Ensures Regional Offline v2 ambient resources exist for standalone-style downloads.
 * Retries periodically while the download screen is visible or while a download is waiting.
 */
internal class AmbientBundleEnsureCoordinator(
    private val appContext: Context,
    private val configProvider: () -> RegionalOfflineConfig,
    private val dataSourceId: () -> Int,
    private val scope: CoroutineScope,
    private val onImportComplete: ((dataSourceId: Int) -> Unit)? = null
) {
    private val importMutex = Mutex()
    private var ensureJob: Job? = null
    @Volatile
    var importInProgress: Boolean = false
        private set
    /** Callers currently suspended in [awaitReadyForDownload]. */
    private val downloadWaiters = AtomicInteger(0)
    /** True while the download page is open; keeps the import retry loop running. */
    @Volatile
    var downloadPageOpen: Boolean = false
        private set

    private val _status = MutableStateFlow(PreviewBundleImportStatus.idle())
    val status: StateFlow<PreviewBundleImportStatus> = _status.asStateFlow()

    /**
     * Updates [status] from the persisted import marker without network access.
     * Does not fall back to probing imported files.
     */
    fun refreshStatusFromMarker() {
        // Leaves status untouched during an import so the in-progress ensuring state is not
        // overwritten from a half-written marker.
        if (importInProgress) {
            return
        }
        val ready = isMarkerDownloadReady()
        _status.value =
            if (ready) {
                PreviewBundleImportStatus.ready()
            } else {
                // Keeps error, waitingForNetwork and recoverable fields from the last attempt; only
                // readiness is cleared.
                _status.value.copy(previewBundleReady = false)
            }
    }

    /** Delegates to [refreshStatusFromMarker]. */
    fun refreshStatusFromProbe() {
        refreshStatusFromMarker()
    }

    /**
     * Marks the download page as open and triggers import polling when ambient is missing.
     */
    fun onDownloadPageOpened() {
        downloadPageOpen = true
        refreshStatusFromMarker()
        if (_status.value.previewBundleReady) {
            return
        }
        kickEnsureLoop()
    }

    /**
     * Refreshes readiness while the download page is open and
     * starts/continues ambient import polling.
     */
    fun onDownloadPageResumed() {
        if (!downloadPageOpen) {
            return
        }
        refreshStatusFromMarker()
        if (_status.value.previewBundleReady) {
            return
        }
        kickEnsureLoop()
    }

    fun onDownloadPageClosed() {
        downloadPageOpen = false
        // The loop is cancelled only when no caller is suspended in awaitReadyForDownload;
        // otherwise it keeps running for that waiter.
        if (downloadWaiters.get() == 0) {
            ensureJob?.cancel()
            ensureJob = null
        }
        refreshStatusFromMarker()
        // The loop may be cancelled mid-attempt, so the transient ensuring and waitingForNetwork flags
        // are cleared here instead of being left set; a status the loop publishes meanwhile is kept.
        _status.update {
            it.copy(
                ensuring = false,
                waitingForNetwork = false
            )
        }
    }

    /**
     * Suspends until ambient is ready or a terminal failure occurs.
     * Keeps the import retry loop running while waiting.
     */
    suspend fun awaitReadyForDownload(): Result<Unit> {
        if (isMarkerDownloadReady()) {
            publishReady()
            return Result.success(Unit)
        }
        if (_status.value.previewBundleReady) {
            return Result.success(Unit)
        }
        // Counted before the loop starts so the loop's exit check sees a waiter and keeps retrying
        // even when the download page is closed.
        downloadWaiters.incrementAndGet()
        try {
            kickEnsureLoop()
            // Wait for either readiness or a failure that will not be retried
            val terminal = status.filter { it.previewBundleReady || !it.recoverable }.first()
            return if (terminal.previewBundleReady) {
                Result.success(Unit)
            } else {
                Result.failure(
                    AmbientResourceImporter.AmbientImportException(
                        terminal.lastErrorCode ?: "AMBIENT_IMPORT_WRITE_FAILED",
                        terminal.lastErrorMessage ?: "Ambient import failed"
                    )
                )
            }
        } finally {
            // Decremented on every exit, including cancellation of the caller, so a closed page
            // with no waiters lets the loop stop.
            downloadWaiters.decrementAndGet()
        }
    }

    private fun kickEnsureLoop() {
        // At most one loop runs; later kicks while it is active are ignored. A loop that has
        // decided to stop has cleared ensureJob, so a kick after that starts a new one.
        synchronized(this) {
            if (ensureJob?.isActive == true) {
                return
            }
            // A new attempt follows, so the terminal status of an earlier one no longer ends a wait.
            _status.update { it.copy(recoverable = true) }
            ensureJob =
                scope.launch(Dispatchers.IO) {
                    runEnsureLoop()
                }
        }
    }

    private suspend fun runEnsureLoop() {
        while (true) {
            // The loop runs only while the page is open or at least one caller is waiting.
            if (noOneWaiting()) {
                break
            }
            if (isMarkerDownloadReady()) {
                publishReady()
                break
            }

            // When offline no import is attempted; the status stays recoverable so waiters keep
            // waiting, and connectivity is checked again after the interval.
            if (!NetworkConnectivity.hasInternet(appContext)) {
                _status.value =
                    _status.value.copy(
                        previewBundleReady = false,
                        ensuring = false,
                        waitingForNetwork = true,
                        recoverable = true
                    )
                delay(RETRY_INTERVAL_MS)
                continue
            }

            _status.value =
                _status.value.copy(
                    previewBundleReady = false,
                    ensuring = true,
                    waitingForNetwork = false
                )

            val result = ensureOnce()
            if (result.isSuccess) {
                publishReady()
                break
            }

            val error = result.exceptionOrNull()
            val recoverable = isRecoverable(error)
            val importError = error as? AmbientResourceImporter.AmbientImportException
            // Replaces the whole status rather than copying, so stale waitingForNetwork or ensuring flags
            // from earlier iterations are cleared.
            _status.value =
                PreviewBundleImportStatus(
                    previewBundleReady = false,
                    ensuring = false,
                    waitingForNetwork = false,
                    lastErrorCode = importError?.errorCode,
                    lastErrorMessage = error?.message,
                    recoverable = recoverable
                )
            Timber.tag(TAG).w(error, "ambient ensure failed recoverable=%s", recoverable)

            if (!recoverable) {
                break
            }
            // Checked again after a failure so the loop does not sleep another interval once
            // nobody needs the result.
            if (noOneWaiting()) {
                break
            }
            delay(RETRY_INTERVAL_MS)
        }
    }

    /** Checked under the kick's lock; a loop that stops clears ensureJob there. */
    private fun noOneWaiting(): Boolean = synchronized(this) {
        (!downloadPageOpen && downloadWaiters.get() <= 0).also { if (it) ensureJob = null }
    }

    private fun publishReady() {
        _status.value = PreviewBundleImportStatus.ready()
    }

    private fun isMarkerDownloadReady(): Boolean {
        // While an import is writing, the marker may be partial, so readiness is reported false
        // until the import finishes.
        if (importInProgress) {
            return false
        }
        val ds = dataSourceId()
        val bundleConfig = configProvider().ambientBundleFor(ds)
        return PreviewResourceMarkerStore.isImportMarkerReady(
            appContext,
            ds,
            bundleConfig
        )
    }

    private suspend fun ensureOnce(): Result<Unit> =
        importMutex.withLock {
            withContext(Dispatchers.IO) {
                runCatching {
                    // Checked again under the mutex, because another caller may have completed the
                    // import while this one waited for the lock.
                    if (isMarkerDownloadReady()) {
                        return@runCatching
                    }
                    importInProgress = true
                    try {
                        val ds = dataSourceId()
                        val bundleConfig = configProvider().ambientBundleFor(ds)
                        val importResult =
                            PreviewResourceImporter.importBundle(
                                appContext,
                                bundleConfig
                            ).getOrThrow()
                        // A successful result that wrote zero resources is treated as a write
                        // failure, so the loop does not publish ready on an empty import.
                        if (importResult.importedCount <= 0) {
                            throw AmbientResourceImporter.AmbientImportException(
                                "AMBIENT_IMPORT_WRITE_FAILED",
                                "Preview bundle import wrote no resources."
                            )
                        }
                        onImportComplete?.invoke(ds)
                    } finally {
                        importInProgress = false
                    }
                }
            }
        }

    private fun isRecoverable(error: Throwable?): Boolean {
        if (error == null) {
            return true
        }
        // Cancellation is terminal so a cancelled attempt ends the loop and releases waiters with
        // a failure rather than retrying.
        if (error is CancellationException) {
            return false
        }
        // Any error that is not an AmbientImportException is treated as transient and retried.
        val importError = error as? AmbientResourceImporter.AmbientImportException ?: return true
        return when (importError.errorCode) {
            "AMBIENT_BUNDLE_MISMATCH",
            "AMBIENT_BUNDLE_DOWNGRADE" -> false
            "AMBIENT_MANIFEST_FETCH_FAILED",
            "AMBIENT_BUNDLE_FETCH_FAILED" -> {
                // Fetch failures are retried unless the message says no bundle is configured or
                // reports HTTP 401, 403 or 404, since retrying those would return the same answer.
                !importError.message.orEmpty().contains("No ambient bundle configured", ignoreCase = true) &&
                    !isHardHttpFailure(importError.message)
            }
            else -> true
        }
    }

    private fun isHardHttpFailure(message: String?): Boolean {
        val msg = message.orEmpty()
        return msg.contains("HTTP 401", ignoreCase = true) ||
            msg.contains("HTTP 403", ignoreCase = true) ||
            msg.contains("HTTP 404", ignoreCase = true)
    }

    private companion object {
        private const val TAG = "RegionalOfflineV2"
        private const val RETRY_INTERVAL_MS = 5_000L
    }
}
