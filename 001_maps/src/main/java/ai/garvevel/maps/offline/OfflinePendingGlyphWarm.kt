/*
 * Keeps a queue of (data source, region) pairs and warms their glyphs later, once a map view is
 * available, through OfflineMapStylePrefetcher. schedule and flush share the queue under the
 * object's monitor. flush copies the queue under that monitor and then works through the copy in
 * order while holding a coroutine mutex, so warm-ups from overlapping flush calls do not run at
 * the same time. A pair leaves the queue only when its warm-up succeeds, so a failed pair is
 * retried on the next flush.
 */
package ai.garvevel.maps.offline

import ai.garvevel.maps.core.MapView

import android.content.Context

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import timber.log.Timber

/**
 * Queues glyph warm-ups per downloaded region and runs them later on a given map view.
 */
internal object OfflinePendingGlyphWarm {
    private const val TAG = "OfflineMapResources"

    /**
     * Because this is a data class with equality by value, scheduling the same pair twice leaves
     * one entry in the set.
     */
    private data class Key(val dataSourceId: Int, val regionId: Int)

    private val pending = LinkedHashSet<Key>()
    private val flushMutex = Mutex()

    @Synchronized
    fun schedule(regionId: Int, dataSourceId: Int) {
        pending.add(Key(dataSourceId, regionId))
        Timber.tag(TAG).i(
            "glyph warm pending region=%d ds=%d queue=%d",
            regionId,
            dataSourceId,
            pending.size,
        )
    }

    suspend fun flush(context: Context, mapView: MapView) {
        val batch =
            synchronized(this) {
                // This returns from flush itself, because synchronized is inline.
                if (pending.isEmpty()) return
                pending.toList()
            }
        flushMutex.withLock {
            for (key in batch) {
                OfflineMapStylePrefetcher.warmGlyphsForDownloadedRegion(
                    context,
                    mapView,
                    key.regionId,
                    key.dataSourceId,
                ).onSuccess {
                    // This locks the object rather than the lambda, so it matches the
                    // @Synchronized lock that schedule uses.
                    synchronized(this@OfflinePendingGlyphWarm) { pending.remove(key) }
                    Timber.tag(TAG)
                        .i("glyph warm pending flushed region=%d ds=%d", key.regionId, key.dataSourceId)
                }.onFailure { e ->
                    Timber.tag(TAG)
                        .w(
                            e,
                            "glyph warm pending flush failed region=%d ds=%d",
                            key.regionId,
                            key.dataSourceId,
                        )
                }
            }
        }
    }
}
