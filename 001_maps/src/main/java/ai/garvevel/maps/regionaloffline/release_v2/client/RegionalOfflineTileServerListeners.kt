/*
 * Holds a process-wide list of Runnable callbacks that dispatch() runs in insertion order on the
 * caller's thread. CopyOnWriteArrayList lets add or remove run during dispatch without
 * ConcurrentModificationException.
 */
package ai.garvevel.maps.regionaloffline.release_v2.client

import java.util.concurrent.CopyOnWriteArrayList

/** Listeners run on [dispatch] when the tile server changes. */
internal object RegionalOfflineTileServerListeners {

    private val listeners = CopyOnWriteArrayList<Runnable>()

    fun add(listener: Runnable) {
        // A listener already present is not added again.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun remove(listener: Runnable) {
        listeners.remove(listener)
    }

    fun dispatch() {
        for (listener in listeners) {
            listener.run()
        }
    }
}
