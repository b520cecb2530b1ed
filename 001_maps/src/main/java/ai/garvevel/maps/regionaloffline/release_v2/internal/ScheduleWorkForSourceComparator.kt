package ai.garvevel.maps.regionaloffline.release_v2.internal

import java.util.Comparator

class ScheduleWorkForSourceComparator<T> : Comparator<Map.Entry<DownloadOrchestrator.TaskKey, DownloadTaskRecord>> {
    override fun compare(a: Map.Entry<DownloadOrchestrator.TaskKey, DownloadTaskRecord>, b: Map.Entry<DownloadOrchestrator.TaskKey, DownloadTaskRecord>): Int {
        // Orders by updatedAt ascending, so the least recently updated entry comes first.
        return compareValues(a.value.updatedAt, b.value.updatedAt)
    }
}
