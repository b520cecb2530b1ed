/*
 * Downloads a region's tar packages one at a time into its storage directory, unpacks each, and
 * records the outcome. execute prepares the directory, reloads the records of tars already
 * completed, then loops from startTarIndex and skips names in completedTarNames, which it also
 * updates in place. After each installed tar it rewrites the region install record and emits a
 * checkpoint pointing past that tar. A pause emits a checkpoint pointing at the interrupted tar,
 * and a failure is recorded as FAILED and rethrown.
 */
package ai.garvevel.maps.regionaloffline.release_v2.internal

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Downloads and installs the tar packages of a region, reporting progress and checkpoints
 * through callbacks; pause is cooperative via [shouldPause].
 */
internal object RegionDownloadEngine {
    private const val TAG = "RegionDownloadEngine"
    private const val QUICK_VERIFY_MAX_TARS = 100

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
        onProgress: (downloadedBytes: Long, totalBytes: Long, tarName: String) -> Unit,
        shouldPause: () -> Boolean
    ) = withContext(Dispatchers.IO) {
        val regionDir = RegionalStoragePaths.regionDir(context, detail.regionId, dataSourceId)
        // The directory is wiped only on a fresh start; with completed tars, already-installed tars
        // are kept for resume.
        if (clearBefore && completedTarNames.isEmpty() && regionDir.exists()) {
            regionDir.deleteRecursively()
        }
        regionDir.mkdirs()

        // Only the first QUICK_VERIFY_MAX_TARS tars are fetched and counted, so with 150 tars,
        // tars 101 to 150 are neither downloaded nor included in totalBytes.
        val totalList = if (detail.tarList.size > QUICK_VERIFY_MAX_TARS) {
            detail.tarList.take(QUICK_VERIFY_MAX_TARS)
        } else {
            detail.tarList
        }
        // coerceAtLeast(1) keeps the total positive when the list is empty or all sizes are zero.
        val totalBytes = totalList.sumOf { it.tarSize }.coerceAtLeast(1L)

        var aggregateDownloadedBytes = baseAggregateBytes.coerceAtMost(totalBytes)

        // Reloading the OK records of completed tars keeps them in tarsAcc, so every install
        // record written later still lists tars installed in earlier runs.
        val tarsAcc = linkedMapOf<String, TarInstallRecord>()
        RegionPackageStore.readRegionInstall(context, detail.regionId, dataSourceId)?.tars?.forEach { (name, rec) ->
            if (rec.status == "OK" && completedTarNames.contains(name)) {
                tarsAcc[name] = rec
                totalList.firstOrNull { it.tarName == name }?.let { meta ->
                    val cumBefore = totalList.takeWhile { it.tarName != name }.sumOf { it.tarSize }
                    aggregateDownloadedBytes = maxOf(aggregateDownloadedBytes, cumBefore + meta.tarSize)
                }
            }
        }

        for (index in startTarIndex until totalList.size) {
            // Cancellation and the pause flag are polled before each tar; shouldPause is also
            // handed to the download call itself.
            coroutineContext.ensureActive()
            if (shouldPause()) {
                throw DownloadPausedException()
            }
            val tar = totalList[index]
            if (tar.tarName in completedTarNames) continue

            // The space check needs room for this tar and every later one not yet completed, not
            // for the current tar alone.
            val tailBytes = totalList.drop(index).filter { it.tarName !in completedTarNames }.sumOf { it.tarSize }
            StorageGuard.checkSpace(context, tailBytes).getOrElse { e ->
                throw IOException(e.message ?: "insufficient storage", e)
            }

            val stem = tar.stem
            val pkgTemp = File(regionDir, ".$stem.pkg.download")
            // Removes any temp file left by an earlier interrupted attempt.
            pkgTemp.delete()
            try {
                val tarUrl = api.packageUrl(tar.tarName, dataSourceId)
                Timber.tag(TAG).i(
                    "region=%d ds=%d tar BEGIN %s url=%s",
                    detail.regionId, dataSourceId, tar.tarName, tarUrl
                )
                // The offset sums every tar before this index by position, completed or not; for
                // sizes 10, 20 and 30 at index 2 with 15 bytes received, progress reports 45 of
                // 60.
                val cumBeforeTar = totalList.take(index).sumOf { it.tarSize }
                val downloaded = api.downloadRegionalPackage(
                    tarUrl,
                    pkgTemp,
                    tar.tarSize,
                    { cum: Long, tot: Long ->
                        onProgress(minOf(cumBeforeTar + cum, totalBytes), totalBytes, tar.tarName)
                    },
                    shouldPause
                )
                val sizeForProgress = downloaded.expectedSize(tar.tarSize)

                // An install failure, or a missing .db after unpacking, goes to the generic catch
                // and marks this tar FAILED.
                PackageInstaller.installDownloadedPackage(pkgTemp, regionDir, stem).getOrThrow()
                pkgTemp.delete()
                val dbRel = TarUnpacker.resolveDbRelativePath(regionDir, stem)
                    ?: throw IllegalStateException("no .db after unpack for $stem")
                tarsAcc[tar.tarName] = TarInstallRecord(
                    tar.tarName,
                    tar.version,
                    "OK",
                    stem,
                    dbRel,
                    null
                )
                // The tar is marked done in memory, persisted in the install record, then
                // checkpointed with index + 1 so a resumed run starts at the next tar.
                completedTarNames.add(tar.tarName)
                aggregateDownloadedBytes = cumBeforeTar + sizeForProgress
                onProgress(minOf(aggregateDownloadedBytes, totalBytes), totalBytes, tar.tarName)
                RegionPackageStore.writeRegionInstall(
                    context,
                    RegionInstallRecord(
                        detail.regionId,
                        System.currentTimeMillis(),
                        detail.version,
                        tarsAcc.toMap(),
                        null,
                        rawDetailJson,
                        dataSourceId
                    )
                )
                onCheckpoint(
                    DownloadTaskRecord(
                        detail.regionId,
                        dataSourceId,
                        DownloadTaskState.DOWNLOADING_PACKAGE,
                        clearBefore,
                        rawDetailJson,
                        index + 1,
                        completedTarNames.toList(),
                        aggregateDownloadedBytes,
                        totalBytes,
                        null,
                        System.currentTimeMillis()
                    )
                )
            } catch (e: DownloadPausedException) {
                // The checkpoint keeps index so the interrupted tar is downloaded again, and its
                // byte count is the sum of sizes before it, discarding the partial transfer.
                pkgTemp.delete()
                onCheckpoint(
                    DownloadTaskRecord(
                        detail.regionId,
                        dataSourceId,
                        DownloadTaskState.PAUSED_USER,
                        clearBefore,
                        rawDetailJson,
                        index,
                        completedTarNames.toList(),
                        totalList.take(index).sumOf { it.tarSize },
                        totalBytes,
                        null,
                        System.currentTimeMillis()
                    )
                )
                throw e
            } catch (ce: CancellationException) {
                // Cancellation only removes the temp file; no record or checkpoint is written.
                pkgTemp.delete()
                throw ce
            } catch (e: Exception) {
                // The error message is stored on the tar and as the region error, and rethrowing
                // stops later tars from being attempted.
                pkgTemp.delete()
                tarsAcc[tar.tarName] = TarInstallRecord(
                    tar.tarName,
                    tar.version,
                    "FAILED",
                    stem,
                    null,
                    e.message
                )
                RegionPackageStore.writeRegionInstall(
                    context,
                    RegionInstallRecord(
                        detail.regionId,
                        System.currentTimeMillis(),
                        detail.version,
                        tarsAcc.toMap(),
                        e.message,
                        rawDetailJson,
                        dataSourceId
                    )
                )
                throw e
            }
        }
        // Reached only when every tar in the capped list was installed or skipped.
        RegionPackageStore.rebuildManifestFromDisk(context, dataSourceId)
        Timber.tag(TAG).i("region=%d ds=%d END ok", detail.regionId, dataSourceId)
    }
}
