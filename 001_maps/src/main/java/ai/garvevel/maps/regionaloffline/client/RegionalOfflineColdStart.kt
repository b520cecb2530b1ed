package ai.garvevel.maps.regionaloffline.client

import ai.garvevel.maps.regionaloffline.RegionalOfflineManager

import android.content.Context

import timber.log.Timber

/**
 * Remember which regional offline bundle the user last previewed so a cold
 * start can bind it again.
 *
 * This is app-owned UX state (SharedPreferences), not SDK registry state.
 *
 * The id is still validated against
 * [RegionalOfflineManager.listInstalledRegions]; stale preferences fall back to
 * the highest-id installed region whose tars are all ok.
 *
 * **Host-app pattern:** after each user-selected install, call
 * [rememberLastRegionId]. On launch, call [resolveBindRegionId] to choose which
 * installed bundle should open in the map preview.
 *
 * @see RegionalOfflineManager.listInstalledRegions
 */
object RegionalOfflineColdStart {

    private const val TAG = "RegionalOfflineClient"
    private const val PREFS = "regional_offline_cold_start"
    private const val KEY_LAST_REGION_ID = "last_region_id"

    /** Persist the last user-opened region for offline cold start; negative ids are ignored. */
    fun rememberLastRegionId(context: Context, regionId: Int) {
        // Negative ids are skipped because -1 is the sentinel lastRegionId uses for "not stored".
        if (regionId < 0) return
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_LAST_REGION_ID, regionId)
            .apply()
    }

    /** Stored region id, or null. */
    fun lastRegionId(context: Context): Int? {
        val id = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt(KEY_LAST_REGION_ID, -1)
        // The default of -1 means a missing key and a negative stored value both read as null.
        return if (id >= 0) id else null
    }

    /**
     * Region to open when binding the preview.
     *
     * Order:
     * 1. Last region id if still installed with [all tars][ai.garvevel.maps.regionaloffline.RegionalInstalledSummary.allTarsOk]
     * 2. Highest region id that passes [all tars][ai.garvevel.maps.regionaloffline.RegionalInstalledSummary.allTarsOk]
     * 3. Null — caller should bind union of all installed dbs
     */
    fun resolveBindRegionId(
        context: Context,
        manager: RegionalOfflineManager,
    ): Int? {
        // Only regions whose tars are all ok count, both for the remembered match and for the
        // fallback, so an incomplete install is never chosen.
        val installed = manager.listInstalledRegions().filter { it.allTarsOk }
        val last = lastRegionId(context)
        if (last != null && installed.any { it.regionId == last }) {
            Timber.tag(TAG).d(
                "coldStart region=%d source=remembered okTars=%d",
                last,
                installed.size,
            )
            return last
        }
        // A remembered id that fails the check is logged but not cleared; it can match again once
        // that region is installed with all tars ok.
        if (last != null) {
            Timber.tag(TAG).w(
                "coldStart remembered region=%d not installed or tars incomplete (ok=%d)",
                last,
                installed.size,
            )
        }
        // The fallback is the highest regionId among the ok regions, e.g. ids [3, 7, 5] choose 7;
        // an empty list returns null, and the caller then binds the union.
        val newest = installed.maxByOrNull { it.regionId }?.regionId
        if (newest != null) {
            Timber.tag(TAG).d(
                "coldStart region=%d source=fallback maxId okTars=%d",
                newest,
                installed.size,
            )
        } else {
            Timber.tag(TAG).w(
                "coldStart no region with allTarsOk (installed=%d)",
                installed.size,
            )
        }
        return newest
    }
}
