/*
 * Downloads a region's map packages one at a time into a hidden temp file, installs each into the
 * region directory, and records per-tar install state and resumable checkpoints. execute
 * optionally wipes the region directory on a fresh start, caps the tar list, restores
 * already-finished tars from the stored install record, then loops from startTarIndex. After each
 * installed tar it writes the region install record and then emits a checkpoint that points at the
 * next index. A pause saves a checkpoint at the current index and rethrows, and other failures
 * record the tar as FAILED and rethrow. The manifest is rebuilt from disk only after the loop
 * finishes without throwing.
 */
package ai.garvevel.maps.regionaloffline.release.internal

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Tar download engine: one package at a time → temp file → install into the region dir.
 *
 * - max [QUICK_VERIFY_MAX_TARS] tars per region
 * - disk space check before each tar
 * - reports aggregate progress via the progress callback
 */
internal object RegionDownloadEngine {
    private const val TAG = "RegionDownloadEngine"

    /** Maximum number of tars handled per region. */
    private const val QUICK_VERIFY_MAX_TARS = 100

    /**
     * Runs the full region download flow; records the install state per tar and emits progress via [onProgress].
     *
     * @param dataSourceId data source the region belongs to.
     * @param startTarIndex skip tars before this index (resume).
     * @param baseAggregateBytes aggregate progress from already-completed tars (resume).
     */
    suspend fun execute(
        context: Context,
        api: RegionalApiClient,
        detail: RegionDetail,
        rawDetailJson: String,
        clearBefore: Boolean,
        dataSourceId: Int,
        checkpoint: DownloadTaskRecord?,
        completedTarNames: MutableSet<String>,
        startTarIndex: Int,
        baseAggregateBytes: Long,
        onCheckpoint: (DownloadTaskRecord) -> Unit,
        onProgress: (aggregateBytes: Long, totalBytes: Long, tarName: String?) -> Unit,
        shouldPause: () -> Boolean,
    ) = withContext(Dispatchers.IO) {
        val regionRoot = RegionalStoragePaths.regionDir(context, detail.regionId, dataSourceId)
        // The wipe happens only on a fresh run, one with no checkpoint, that asked for a clean
        // start; a resumed run keeps files that are already installed.
        if (clearBefore && checkpoint == null && regionRoot.exists()) {
            regionRoot.deleteRecursively()
        }
        regionRoot.mkdirs()

        // Tars past the first 100 are left out of this run, and totalBytes below counts only the
        // kept ones.
        val tarsForThisRun =
            if (detail.tarList.size > QUICK_VERIFY_MAX_TARS) {
                detail.tarList.take(QUICK_VERIFY_MAX_TARS)
            } else {
                detail.tarList
            }

        // coerceAtLeast(1) keeps the total positive even when the list is empty or every size is
        // zero.
        val totalBytes = tarsForThisRun.sumOf { it.tarSize }.coerceAtLeast(1L)
        var aggregateBytesDownloaded: Long = baseAggregateBytes.coerceAtMost(totalBytes)
        val tarsAcc = mutableMapOf<String, TarInstallRecord>()

        // Refills the accumulator from the stored record so later rewrites keep earlier tars; only
        // tars that are OK and also listed in completedTarNames count. Progress is raised to at
        // least the bytes up to and including each such tar: with sizes 10, 20, 30 and the second
        // one restored, that is 10+20=30.
        RegionPackageStore
            .readRegionInstall(context, detail.regionId, dataSourceId)
            ?.tars
            ?.forEach { (tn, rec) ->
                if (rec.status == "OK" && completedTarNames.contains(tn)) {
                    tarsAcc[tn] = rec
                    val tarMeta = tarsForThisRun.firstOrNull { it.tarName == tn }
                    if (tarMeta != null) {
                        aggregateBytesDownloaded =
                            maxOf(
                                aggregateBytesDownloaded,
                                tarsForThisRun.takeWhile { it.tarName != tn }.sumOf { it.tarSize } +
                                    tarMeta.tarSize,
                            )
                    }
                }
            }

        for (tarIndex in startTarIndex until tarsForThisRun.size) {
            coroutineContext.ensureActive()
            // This throw sits outside the try, so no checkpoint is written for it; a pause raised
            // inside the try is handled by the catch below.
            if (shouldPause()) {
                throw DownloadPausedException()
            }
            val tarInfo = tarsForThisRun[tarIndex]
            // Completed tars are skipped even at indexes at or after startTarIndex.
            if (completedTarNames.contains(tarInfo.tarName)) {
                continue
            }

            // The space check asks for this tar and every later one in the list, including later
            // tars already completed: with sizes 10, 20, 30 at index 1 it asks for 50.
            val remainingBytes = tarsForThisRun.drop(tarIndex).sumOf { it.tarSize }
            StorageGuard.checkSpace(context, remainingBytes).exceptionOrNull()?.let { storageErr ->
                throw IOException(storageErr.message ?: "insufficient storage", storageErr)
            }

            val baseStem = tarInfo.stem
            val pkgTmp = File(regionRoot, ".$baseStem.pkg.download")
            // Deleting first keeps partial data from an earlier attempt out of this download.
            pkgTmp.delete()

            try {
                val pkgUrl = api.packageUrl(tarInfo.tarName, dataSourceId)
                Timber.tag(TAG).i("region=%d ds=%d tar BEGIN %s url=%s", detail.regionId, dataSourceId, tarInfo.tarName, pkgUrl)

                // Live progress counts every earlier tar as done, whether or not it was skipped,
                // plus the bytes of this one, clamped to totalBytes.
                val baseAggregateBeforeTar = tarsForThisRun.take(tarIndex).sumOf { it.tarSize }
                val dl =
                    api.downloadRegionalPackage(
                        url = pkgUrl,
                        destTempFile = pkgTmp,
                        expectedBytes = tarInfo.tarSize,
                        onProgress = { bytesTotal, _ ->
                            onProgress(
                                (baseAggregateBeforeTar + bytesTotal).coerceAtMost(totalBytes),
                                totalBytes,
                                tarInfo.tarName,
                            )
                        },
                        isPaused = shouldPause,
                    )

                // pkgSize is the value credited to this tar in the aggregate below.
                val pkgSize = dl.expectedSize(tarInfo.tarSize)
                // onFailure rethrows the install error, so the generic catch records the tar as
                // FAILED.
                PackageInstaller.installDownloadedPackage(pkgTmp, regionRoot, baseStem).onFailure { throw it }
                pkgTmp.delete()

                // If no .db can be found after unpacking, error() throws, and the generic catch
                // records the tar as FAILED.
                val relDbPath =
                    TarUnpacker.resolveDbRelativePath(regionRoot, baseStem)
                        ?: error("no .db after unpack for $baseStem")

                tarsAcc[tarInfo.tarName] =
                    TarInstallRecord(
                        tarName = tarInfo.tarName,
                        remoteVersion = tarInfo.version,
                        status = "OK",
                        tarBaseStem = baseStem,
                        relativeDbPath = relDbPath,
                        error = null,
                    )
                completedTarNames.add(tarInfo.tarName)
                // The aggregate is set to the earlier tars plus this one rather than added to, so
                // it does not depend on the restored value.
                aggregateBytesDownloaded = baseAggregateBeforeTar + pkgSize
                onProgress(aggregateBytesDownloaded.coerceAtMost(totalBytes), totalBytes, tarInfo.tarName)

                // The install record is written before the checkpoint, and currentTarIndex is
                // tarIndex + 1, so a resume starts at the next tar.
                RegionPackageStore.writeRegionInstall(
                    context,
                    RegionInstallRecord(
                        regionId = detail.regionId,
                        installedSavedMs = System.currentTimeMillis(),
                        remoteRegionVersion = detail.version,
                        tars = tarsAcc.toMap(),
                        error = null,
                        rawDetailJson = rawDetailJson,
                        dataSourceId = dataSourceId,
                    ),
                )
                onCheckpoint(
                    DownloadTaskRecord(
                        regionId = detail.regionId,
                        dataSourceId = dataSourceId,
                        state = DownloadTaskState.DOWNLOADING_PACKAGE,
                        clearBefore = clearBefore,
                        rawDetailJson = rawDetailJson,
                        currentTarIndex = tarIndex + 1,
                        completedTarNames = completedTarNames.toList(),
                        bytesDownloadedAggregate = aggregateBytesDownloaded,
                        bytesTotalUpperBound = totalBytes,
                        error = null,
                        updatedAtEpochMs = System.currentTimeMillis(),
                    ),
                )
            } catch (e: DownloadPausedException) {
                // The partial temp file is discarded, so a resume downloads this tar again from
                // zero; the checkpoint stays on this index with bytes equal to the sum of the
                // earlier tars.
                pkgTmp.delete()
                onCheckpoint(
                    DownloadTaskRecord(
                        regionId = detail.regionId,
                        dataSourceId = dataSourceId,
                        state = DownloadTaskState.PAUSED_USER,
                        clearBefore = clearBefore,
                        rawDetailJson = rawDetailJson,
                        currentTarIndex = tarIndex,
                        completedTarNames = completedTarNames.toList(),
                        bytesDownloadedAggregate = tarsForThisRun.take(tarIndex).sumOf { it.tarSize },
                        bytesTotalUpperBound = totalBytes,
                        error = null,
                        updatedAtEpochMs = System.currentTimeMillis(),
                    ),
                )
                throw e
            } catch (e: CancellationException) {
                // Cancellation only removes the temp file and rethrows, writing neither a FAILED
                // record nor a checkpoint.
                pkgTmp.delete()
                throw e
            } catch (e: Exception) {
                // On any other error the tar is stored as FAILED and the region record carries the
                // message. No checkpoint is emitted, so the last one still names the tar after the
                // last successful install.
                pkgTmp.delete()
                tarsAcc[tarInfo.tarName] =
                    TarInstallRecord(
                        tarName = tarInfo.tarName,
                        remoteVersion = tarInfo.version,
                        status = "FAILED",
                        tarBaseStem = baseStem,
                        relativeDbPath = null,
                        error = e.message,
                    )
                RegionPackageStore.writeRegionInstall(
                    context,
                    RegionInstallRecord(
                        regionId = detail.regionId,
                        installedSavedMs = System.currentTimeMillis(),
                        remoteRegionVersion = detail.version,
                        tars = tarsAcc.toMap(),
                        error = e.message,
                        rawDetailJson = rawDetailJson,
                        dataSourceId = dataSourceId,
                    ),
                )
                throw e
            }
        }

        // This is reached only when every tar in the capped list was installed or skipped.
        RegionPackageStore.rebuildManifestFromDisk(context, dataSourceId)
        Timber.tag(TAG).i("region=%d ds=%d END ok", detail.regionId, dataSourceId)
    }
}
