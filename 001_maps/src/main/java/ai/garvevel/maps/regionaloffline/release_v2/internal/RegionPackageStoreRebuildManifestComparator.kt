package ai.garvevel.maps.regionaloffline.release_v2.internal

/**
 * Orders pairs by their Int key only; equal keys compare as 0 whatever their values.
 */
private class RegionPackageStoreRebuildManifestComparator<T> : Comparator<Pair<Int, T>> {
            override fun compare(a: Pair<Int, T>, b: Pair<Int, T>): Int =
                compareValues(a.first, b.first)
        }
