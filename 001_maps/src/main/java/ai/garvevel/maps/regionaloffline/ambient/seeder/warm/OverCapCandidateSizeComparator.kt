/*
 * Orders Pair elements by the totalSize of their first item, smallest first; any other element
 * fails the cast.
 */
package ai.garvevel.maps.regionaloffline.ambient.seeder.warm

import kotlin.Pair
import kotlin.comparisons.compareValues

public class OverCapCandidateSizeComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T) : Int{
        return compareValues(
            (a as Pair<AmbientWarmListItem, *>).first.totalSize,
            (b as Pair<AmbientWarmListItem, *>).first.totalSize)
    }
}
