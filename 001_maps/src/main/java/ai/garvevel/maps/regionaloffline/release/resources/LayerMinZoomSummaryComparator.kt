package ai.garvevel.maps.regionaloffline.release.resources

import kotlin.comparisons.compareValues

private class LayerMinZoomSummaryComparator<T> : Comparator<Map.Entry<*, *>> {

    override fun compare(a: Map.Entry<*, *>, b: Map.Entry<*, *>): Int {
        // Entries are ordered by key cast to Int?, with null keys sorting first. A non-Int key
        // throws ClassCastException. T is not used by the comparison.
        return compareValues(a.key as Int?, b.key as Int?)
    }
}
