package ai.garvevel.maps.regionaloffline.release_v2.resources

class PreviewStyleTileTemplateAuditLogLayerMinZoomSummaryComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Only valid for Map.Entry values with Int keys; anything else throws ClassCastException.
        // Orders by key ascending.
        return compareValues((a as Map.Entry<Int, *>).key, (b as Map.Entry<Int, *>).key)
    }
}
