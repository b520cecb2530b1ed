package ai.garvevel.maps.offline

import timber.log.Timber

/** Audit lines of the offline preview resources, all under one Timber tag. */
internal object OfflineAmbientAuditLog {
    private const val TAG = "ROAmbientAudit"

    /**
     * Format and args go to Timber unchanged, so placeholders follow Timber's formatting rules.
     */
    fun i(fmt: String, vararg args: Any?) {
        Timber.tag(TAG).i(fmt, *args)
    }

    fun d(fmt: String, vararg args: Any?) {
        Timber.tag(TAG).d(fmt, *args)
    }

    fun w(fmt: String, vararg args: Any?) {
        Timber.tag(TAG).w(fmt, *args)
    }

    fun w(t: Throwable, fmt: String, vararg args: Any?) {
        Timber.tag(TAG).w(t, fmt, *args)
    }
}
