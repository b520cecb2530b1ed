package ai.garvevel.maps.regionaloffline

import kotlin.comparisons.compareValues

/**
 * Orders only by the Int; the String is ignored, so equal Ints compare as 0 and a stable sort
 * keeps their input order. T is never used.
 */
class RegionalOfflinePackageStoreRebuildManifestComparator<T> : Comparator<Pair<Int, String>> {
    override fun compare(a: Pair<Int, String>, b: Pair<Int, String>): Int =
        compareValues(a.first, b.first)
}
