/*
 * Orders map entries oldest first by their record's updatedAt timestamp, ignoring the entry keys.
 */
package ai.garvevel.maps.regionaloffline.release.internal

internal class UpdatedAtComparator<T> : Comparator<Map.Entry<*, DownloadTaskRecord>> {
    override fun compare(a: Map.Entry<*, DownloadTaskRecord>, b: Map.Entry<*, DownloadTaskRecord>): Int =
        compareValues(a.value.updatedAt, b.value.updatedAt)
}
