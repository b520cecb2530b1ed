/*
 * Wraps a primary comparator and, only when it returns 0, orders elements by the region id of each
 * Pair's first item.
 */
package ai.garvevel.maps.regionaloffline.ambient.seeder.warm

import kotlin.Pair
import kotlin.comparisons.compareValues

internal class CandidateRegionIdTieBreakComparator<T>(private val primary: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Ids 4 and 9 negate to -4 and -9, so region 9 sorts first.
        val previousCompare: Int = primary.compare(a, b)
        // Ties are broken by region id, highest first
        return if (previousCompare != 0) previousCompare else compareValues(-(a as Pair<AmbientWarmListItem, *>).first
                .regionId,
            -(b as Pair<AmbientWarmListItem, *>).first.regionId
        )
    }
}
