/*
 * Applies the primary comparator and, when it returns 0, falls back to the region id of each
 * Pair's first item.
 */
package ai.garvevel.maps.regionaloffline.ambient.seeder.warm

import kotlin.Pair
import kotlin.comparisons.compareValues

internal class OverCapCandidateRegionIdTieBreakComparator<T>(private val primary: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Elements must be Pairs with an AmbientWarmListItem first; the casts run only on ties, so
        // regions 2 and 7 order 7 then 2.
        val previousCompare: Int = primary.compare(a, b)
        // Ties are broken by region id, highest first
        return if (previousCompare != 0) previousCompare else compareValues(
            -(a as Pair<AmbientWarmListItem, *>).first.regionId,
            -(b as Pair<AmbientWarmListItem, *>).first.regionId
        )
    }
}
