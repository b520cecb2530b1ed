package ai.garvevel.maps.regionaloffline

/**
 * Orders entries by updatedAt ascending, oldest first; compareValues places a null before any
 * value.
 */
internal class RegionalOfflineUpdatedAtComparator :
    Comparator<MutableMap.MutableEntry<RegionalOfflineDownloadOrchestrator.TaskKey, RegionalDownloadTaskRecord>> {
    override fun compare(a: MutableMap.MutableEntry<RegionalOfflineDownloadOrchestrator.TaskKey, RegionalDownloadTaskRecord>, b: MutableMap.MutableEntry<RegionalOfflineDownloadOrchestrator.TaskKey, RegionalDownloadTaskRecord>): Int {
        return compareValues(a.value.updatedAt, b.value.updatedAt)
    }
}
