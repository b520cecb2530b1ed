package ai.garvevel.maps.regionaloffline.ambient.seeder

import android.os.SystemClock

/**
 * Coalesces frequent progress callbacks to at most one emission per [intervalMs].
 */
internal class AmbientSeederProgressThrottle(
    private val intervalMs: Long = 300L,
) {
    private var lastEmitMs: Long = 0L

    fun shouldEmit(now: Long = SystemClock.elapsedRealtime()): Boolean {
        // With lastEmitMs at 0 the first call emits once now is at least intervalMs; a call 200 ms
        // after an emit at the default 300 ms returns false.
        if (now - lastEmitMs < intervalMs) return false
        lastEmitMs = now
        return true
    }

    /**
     * Lets the next call emit immediately, as at construction.
     */
    fun reset() {
        lastEmitMs = 0L
    }
}
