/*
 * Keeps one entry per map object recording the last style URI it was given, and uses those entries
 * to reload or retry styles. Callers report style changes, load results and destruction.
 * reloadAllRegisteredMaps reloads only styles that resolve to a catalog name, while
 * retryFailedLoadsIfNeeded reloads any entry whose last load did not succeed. Every public entry
 * point goes through runOnMainThread, so entries is read and written only on the main looper.
 * While a reload is in flight the entry is flagged reloading, and onMapSetStyle ignores that map
 * until the flag clears.
 */
package ai.garvevel.maps.regionaloffline.release_v2.preview

import ai.garvevel.maps.core.GarvevelMap
import ai.garvevel.maps.core.Style
import ai.garvevel.maps.offline.OfflineAmbientAuditLog
import ai.garvevel.maps.regionaloffline.release_v2.resources.PreviewStyleCatalog

import android.os.Handler
import android.os.Looper

import java.lang.ref.WeakReference
import java.util.IdentityHashMap

/**
 * Tracks the style set on each [GarvevelMap] and reloads predefined styles on request, or
 * retries loads that failed, restoring the camera position after each reload.
 */
object RegionalOfflineMapStyleCoordinator {
    /**
     * Bound to the main looper so runOnMainThread can post blocks from background threads.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Predefined keeps only the catalog name, so each reload looks up the URI again through
     * Style.getPredefinedStyle. CustomUri keeps the raw URI.
     */
    private sealed class StyleTarget {
        data class Predefined(val logicalName: String) : StyleTarget()
        data class CustomUri(val uri: String) : StyleTarget()
    }

    /**
     * loadSucceeded starts false, so a newly registered map counts as failed for
     * retryFailedLoadsIfNeeded until onStyleLoadFinished reports it.
     */
    private data class Entry(
        val mapRef: WeakReference<GarvevelMap>,
        val target: StyleTarget,
        @Volatile var loadSucceeded: Boolean = false,
        @Volatile var reloading: Boolean = false
    )

    /**
     * Keys are compared by reference, so two maps that are equal by equals() still get separate
     * entries. The map has no locking of its own and relies on every access running on the main
     * thread.
     */
    private val entries: IdentityHashMap<GarvevelMap, Entry> = IdentityHashMap()

    @JvmStatic
    fun onMapSetStyle(map: GarvevelMap, styleUri: String?) {
        runOnMainThread {
            // A null or blank URI stops tracking for the map instead of registering it.
            if (styleUri.isNullOrBlank()) {
                entries.remove(map)
                return@runOnMainThread
            }
            val existing = entries[map]
            // During an in-flight reload, an incoming style set leaves the existing entry and its
            // reloading flag untouched.
            if (existing != null && existing.reloading) return@runOnMainThread

            // A non-null catalog name makes the style Predefined. Any other URI is stored as
            // CustomUri.
            val logicalName = PreviewStyleCatalog.resolveLogicalName(styleUri)
            val target = if (logicalName != null) {
                StyleTarget.Predefined(logicalName)
            } else {
                StyleTarget.CustomUri(styleUri)
            }
            // A replacement entry resets both flags to false.
            entries[map] = Entry(mapRef = WeakReference(map), target = target)
            when (target) {
                is StyleTarget.Predefined ->
                    OfflineAmbientAuditLog.i("map style registered name=%s uri=%s", target.logicalName, styleUri)
                is StyleTarget.CustomUri ->
                    OfflineAmbientAuditLog.i("map style registered custom uri=%s", styleUri)
            }
        }
    }

    @JvmStatic
    fun onStyleLoadFinished(map: GarvevelMap) {
        runOnMainThread {
            // Reports for maps without an entry are ignored. Either outcome clears reloading, so
            // the map can be reloaded again.
            entries[map]?.let {
                it.loadSucceeded = true
                it.reloading = false
            }
        }
    }

    @JvmStatic
    fun onStyleLoadFailed(map: GarvevelMap) {
        runOnMainThread {
            entries[map]?.let {
                it.loadSucceeded = false
                it.reloading = false
            }
        }
    }

    @JvmStatic
    fun onMapDestroy(map: GarvevelMap) {
        runOnMainThread { entries.remove(map) }
    }

    @JvmStatic
    fun reloadAllRegisteredMaps(reason: String) {
        runOnMainThread {
            pruneDeadEntries()
            // The loop walks a snapshot. Entry points called from inside it on the main thread run
            // immediately and may add or remove entries.
            for ((map, entry) in entries.toList()) {
                if (entry.reloading) continue
                when (val target = entry.target) {
                    is StyleTarget.Predefined -> reloadMap(map, entry, target, reason)
                    is StyleTarget.CustomUri ->
                        OfflineAmbientAuditLog.w(
                            "map style custom uri skipped auto-reload uri=%s reason=%s",
                            target.uri,
                            reason,
                        )
                }
            }
        }
    }

    @JvmStatic
    fun retryFailedLoadsIfNeeded(reason: String) {
        runOnMainThread {
            pruneDeadEntries()
            for ((map, entry) in entries.toList()) {
                // Both kinds of target are retried here, unlike in reloadAllRegisteredMaps. For
                // example, a custom URI registered but never confirmed has loadSucceeded false and
                // reloading false, so it is reloaded.
                if (entry.loadSucceeded || entry.reloading) continue
                when (val target = entry.target) {
                    is StyleTarget.Predefined -> {
                        OfflineAmbientAuditLog.i(
                            "map style retry name=%s reason=%s",
                            target.logicalName,
                            reason,
                        )
                        reloadMap(map, entry, target, reason)
                    }
                    is StyleTarget.CustomUri -> {
                        OfflineAmbientAuditLog.i(
                            "map style retry custom uri=%s reason=%s",
                            target.uri,
                            reason,
                        )
                        reloadMap(map, entry, target, reason)
                    }
                }
            }
        }
    }

    private fun reloadMap(
        map: GarvevelMap,
        entry: Entry,
        target: StyleTarget,
        reason: String,
    ) {
        // If getPredefinedStyle returns null, the !! throws before any flag changes, so the entry
        // stays as it was.
        val styleUri = when (target) {
            is StyleTarget.Predefined -> Style.getPredefinedStyle(target.logicalName)
            is StyleTarget.CustomUri -> target.uri
        }!!
        // The flags are set before setStyle, so entry points that run before the callback see the
        // reload as in flight.
        entry.reloading = true
        entry.loadSucceeded = false
        // The camera is captured before the style change and reapplied in the callback.
        val camera = map.cameraPosition
        val label = when (target) {
            is StyleTarget.Predefined -> target.logicalName
            is StyleTarget.CustomUri -> "custom"
        }
        OfflineAmbientAuditLog.i("map style auto-reload begin name=%s uri=%s reason=%s", label, styleUri, reason)
        map.setStyle(Style.Builder().fromUri(styleUri)) {
            map.cameraPosition = camera
            entry.reloading = false
            OfflineAmbientAuditLog.i("map style auto-reload callback name=%s reason=%s", label, reason)
            // loadSucceeded is updated through onStyleLoadFinished / onStyleLoadFailed.
        }
    }

    private fun pruneDeadEntries() {
        // filterValues builds a separate map first, so removing keys does not modify the map being
        // iterated.
        entries.filterValues { it.mapRef.get() == null }.keys.forEach { entries.remove(it) }
    }

    private inline fun runOnMainThread(crossinline block: () -> Unit) {
        // On the main thread the block runs synchronously. From any other thread it is queued, and
        // the caller returns before the block runs.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post { block() }
        }
    }
}
