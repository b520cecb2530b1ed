/*
 * Downloads a region's map packages one tar at a time on the IO dispatcher, installs and unpacks
 * each one, and records progress so a later call can resume. The caller passes a checkpoint, the
 * set of finished tar names, a start index and the bytes already counted, and the engine adds to
 * that set as tars finish. After each installed tar it rewrites the region install record, then
 * reports a DOWNLOADING checkpoint. A pause yields a PAUSED_USER checkpoint, a failure stores a
 * FAILED tar entry, and only a full pass rebuilds the manifest.
 */
package ai.garvevel.maps.regionaloffline

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.io.deleteRecursively
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * 下载执行引擎 — 逐 tar 下载、unpack、状态恢复
 */
object RegionalOfflineDownloadEngine {

    private const val TAG = "RegionalOfflineDownloadEngine"
    /**
     * Cap on how many tars of a region are fetched; longer lists are cut to their first 100
     * entries before any download starts.
     */
    private const val QUICK_VERIFY_MAX_TARS = 100

    suspend fun execute(
        context: Context,
        api: RegionalOfflineApiClient,
        detail: RegionDetail,
        rawDetailJson: String,
        clearBefore: Boolean,
        dataSourceId: Int,
        checkpoint: RegionalDownloadTaskRecord?,
        completedTarNames: MutableSet<String>,
        startTarIndex: Int,
        baseAggregateBytes: Long,
        onCheckpoint: (RegionalDownloadTaskRecord) -> Unit,
        onProgress: (downloaded: Long, total: Long, label: String) -> Unit,
        shouldPause: () -> Boolean,
    ) = withContext(Dispatchers.IO) {
        val regionDir = RegionalOfflinePaths.regionDir(context, detail.regionId, dataSourceId)
        // The region folder is wiped only on a fresh run, because a resume from a checkpoint must
        // keep the files of tars already installed.
        if (clearBefore && checkpoint == null) {
            if (regionDir.exists()) {
                regionDir.deleteRecursively()
            }
        }
        regionDir.mkdirs()
        val tarsForDownload = if (detail.tarList.size > QUICK_VERIFY_MAX_TARS) {
            detail.tarList.take(QUICK_VERIFY_MAX_TARS)
        } else {
            detail.tarList
        }
        // The floor of 1 keeps the progress total above zero; for example, an empty tar list gives
        // 1 rather than 0.
        val grandTotal = tarsForDownload.sumOf { it.tarSize }.coerceAtLeast(1L)
        var aggregate = baseAggregateBytes.coerceAtMost(grandTotal)

        val tarsAcc = mutableMapOf<String, TarInstallRecord>()
        // Only entries that are both OK in the stored record and listed as completed are carried
        // over; the rest are dropped when the record is next rewritten.
        val priorInstall = RegionalOfflinePackageStore.readRegionInstall(context, detail.regionId, dataSourceId)
        priorInstall?.tars?.forEach { (name, rec) ->
            if (rec.status == "OK" && completedTarNames.contains(name)) {
                tarsAcc[name] = rec
                val tar = tarsForDownload.find { it.tarName == name }
                if (tar != null) {
                    // Raises aggregate to the end offset of that tar in list order: with sizes
                    // a=10, b=20, c=30 and b completed, this gives 10 + 20 = 30.
                    aggregate = maxOf(aggregate, tarsForDownload.takeWhile { it.tarName != name }.sumOf { it.tarSize } + tar.tarSize)
                }
            }
        }

        for (i in startTarIndex until tarsForDownload.size) {
            // Cancellation and pause are checked before each tar; inside a download, pausing goes
            // through the shouldPause passed to the client.
            coroutineContext.ensureActive()
            if (shouldPause()) {
                throw DownloadPausedException()
            }
            val tar = tarsForDownload[i]
            if (completedTarNames.contains(tar.tarName)) continue

            // Space is checked for this tar and every later one not yet completed.
            val remaining = tarsForDownload.drop(i).filter { it.tarName !in completedTarNames }.sumOf { it.tarSize }
            // This failure is raised outside the try, so running out of space stores no FAILED tar
            // entry.
            RegionalOfflineStorageGuard.checkSpace(context, remaining).onFailure {
                throw IOException(it.message ?: "insufficient storage", it)
            }

            val stem = tar.stem
            val pkgFile = File(regionDir, ".$stem.pkg.download")
            // Removes any partial file left by an earlier attempt, so the download starts from
            // zero.
            pkgFile.delete()

            try {
                val pkgUrl = api.packageUrl(tar.tarName, dataSourceId)
                Timber.tag(TAG).i(
                    "region=%d ds=%d tar BEGIN %s url=%s",
                    detail.regionId, dataSourceId, tar.tarName, pkgUrl,
                )
                // The sum counts every earlier tar, completed or not, so progress for this tar
                // starts at its offset in the list.
                val baseBeforeTar = tarsForDownload.take(i).sumOf { it.tarSize }
                val pkg = api.downloadRegionalPackage(
                    pkgUrl = pkgUrl,
                    destFile = pkgFile,
                    expectedTotalBytes = tar.tarSize,
                    onProgress = { dl, _ ->
                        onProgress(
                            (baseBeforeTar + dl).coerceAtMost(grandTotal),
                            grandTotal,
                            tar.tarName,
                        )
                    },
                    shouldPause = shouldPause,
                )
                val expectedGzipSize = pkg.expectedSize(tar.tarSize)

                // getOrElse rethrows the install failure so that the generic catch below records
                // this tar as FAILED.
                RegionalOfflinePackageInstaller.installDownloadedPackage(
                    source = pkgFile,
                    baseDir = regionDir,
                    stem = stem,
                ).getOrElse { throw it }
                pkgFile.delete()

                // A package that unpacks without a .db file counts as a failure.
                val dbRel = RegionalOfflineTarUnpacker.resolveDbRelativePath(regionDir, stem)
                    ?: throw IllegalStateException("no .db after unpack for $stem")

                tarsAcc[tar.tarName] = TarInstallRecord(
                    tarName = tar.tarName,
                    tarVersion = tar.version,
                    status = "OK",
                    stem = stem,
                    dbRelativePath = dbRel,
                    error = null,
                )
                completedTarNames.add(tar.tarName)
                // Aggregate is reset rather than added to, so it stays tied to this tar's list
                // offset plus the size the package reports.
                aggregate = baseBeforeTar + expectedGzipSize
                onProgress(aggregate.coerceAtMost(grandTotal), grandTotal, tar.tarName)

                // The whole record is rewritten after each tar, so a later crash still leaves
                // every finished tar recorded.
                RegionalOfflinePackageStore.writeRegionInstall(
                    context,
                    RegionInstallRecord(
                        regionId = detail.regionId,
                        installedAt = System.currentTimeMillis(),
                        regionVersion = detail.version,
                        dataSourceId = dataSourceId,
                        tars = tarsAcc.toMap(),
                        partialError = null,
                        rawDetailJson = rawDetailJson,
                    ),
                )

                onCheckpoint(
                    RegionalDownloadTaskRecord(
                        regionId = detail.regionId,
                        dataSourceId = dataSourceId,
                        state = RegionalDownloadTaskState.DOWNLOADING,
                        clearBefore = clearBefore,
                        rawDetailJson = rawDetailJson,
                        nextTarIndex = i + 1,
                        completedTarNames = completedTarNames.toList(),
                        totalDownloadedBytes = aggregate,
                        grandTotalBytes = grandTotal,
                        lastError = null,
                        updatedAt = System.currentTimeMillis(),
                    ),
                )
            } catch (e: DownloadPausedException) {
                // The partial file is discarded, so the checkpoint points back at this tar and
                // counts only the bytes of tars before it.
                pkgFile.delete()
                onCheckpoint(
                    RegionalDownloadTaskRecord(
                        regionId = detail.regionId,
                        dataSourceId = dataSourceId,
                        state = RegionalDownloadTaskState.PAUSED_USER,
                        clearBefore = clearBefore,
                        rawDetailJson = rawDetailJson,
                        nextTarIndex = i,
                        completedTarNames = completedTarNames.toList(),
                        totalDownloadedBytes = tarsForDownload.take(i).sumOf { it.tarSize },
                        grandTotalBytes = grandTotal,
                        lastError = null,
                        updatedAt = System.currentTimeMillis(),
                    ),
                )
                throw e
            } catch (e: CancellationException) {
                // Coroutine cancellation is rethrown without a checkpoint or FAILED record; this
                // catch must stay ahead of the generic Exception handler.
                pkgFile.delete()
                throw e
            } catch (e: Exception) {
                pkgFile.delete()
                tarsAcc[tar.tarName] = TarInstallRecord(
                    tarName = tar.tarName,
                    tarVersion = tar.version,
                    status = "FAILED",
                    stem = stem,
                    dbRelativePath = null,
                    error = e.message,
                )
                RegionalOfflinePackageStore.writeRegionInstall(
                    context,
                    RegionInstallRecord(
                        regionId = detail.regionId,
                        installedAt = System.currentTimeMillis(),
                        regionVersion = detail.version,
                        dataSourceId = dataSourceId,
                        tars = tarsAcc.toMap(),
                        partialError = e.message,
                        rawDetailJson = rawDetailJson,
                    ),
                )
                // Rethrowing ends the loop at the first failed tar, so later tars are not
                // attempted.
                throw e
            }
        }

        // Reached only when every tar from startTarIndex onward either succeeded or was already
        // completed.
        RegionalOfflinePackageStore.rebuildManifestFromDisk(context, dataSourceId)
        Timber.tag(TAG).i(
            "region=%d ds=%d END ok",
            detail.regionId, dataSourceId,
        )
    }
}
