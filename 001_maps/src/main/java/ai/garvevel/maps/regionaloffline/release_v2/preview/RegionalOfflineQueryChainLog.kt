/*
 * Writes diagnostic log lines, under one tag, about the regional offline query setup: whether the
 * device lacks internet, whether the preview resources database for a data source is a non-empty
 * file, and how many tile database paths were supplied. engineFallback is always logged with the
 * same value as offline. Warnings mark three cases: the device is online, the device is offline
 * with no preview database, and the device is offline with no tile databases. logFallbackOnly logs
 * only the connectivity part.
 */
package ai.garvevel.maps.regionaloffline.release_v2.preview

import ai.garvevel.maps.regionaloffline.release_v2.internal.NetworkConnectivity
import ai.garvevel.maps.regionaloffline.release_v2.internal.RegionalStoragePaths

import android.content.Context

import timber.log.Timber

object RegionalOfflineQueryChainLog {
    private const val TAG = "ROAmbientAudit"

    fun logSdkState(
        context: Context,
        reason: String,
        dataSourceId: Int,
        tilePaths: List<String>,
    ) {
        val offline = !NetworkConnectivity.hasInternet(context)
        val previewDb = RegionalStoragePaths.previewResourcesDbFile(context, dataSourceId)
        // The preview counts as ready only when the path is a regular file with at least one byte.
        // A missing path gives false and a logged size of 0.
        val previewReady = previewDb.isFile && previewDb.length() > 0L
        Timber.tag(TAG).i(
            "queryChain sdk reason=%s ds=%d offline=%s engineFallback=%s previewOnDisk=%s previewBytes=%d tileDbCount=%d",
            reason,
            dataSourceId,
            offline,
            offline,
            previewReady,
            if (previewReady) previewDb.length() else 0L,
            tilePaths.size,
        )
        // Only the first tile path is logged, at debug level.
        if (tilePaths.isNotEmpty()) {
            Timber.tag(TAG).d("queryChain sdk tileDb[0]=%s", tilePaths.first())
        }
        if (!offline) {
            Timber.tag(TAG).w(
                "queryChain sdk note=online engineFallback=false regional tile/preview packs skipped",
            )
        }
        if (offline && !previewReady) {
            Timber.tag(TAG).w(
                "queryChain sdk note=offline preview missing path=%s",
                previewDb.absolutePath,
            )
        }
        // This check is independent of the preview check, so an offline device with neither
        // resource logs both warnings.
        if (offline && tilePaths.isEmpty()) {
            Timber.tag(TAG).w("queryChain sdk note=offline no regional tile dbs registered")
        }
    }

    fun logFallbackOnly(context: Context, reason: String) {
        val offline = !NetworkConnectivity.hasInternet(context)
        Timber.tag(TAG).i(
            "queryChain sdk reason=%s offline=%s engineFallback=%s",
            reason,
            offline,
            offline,
        )
    }
}
