/*
 * Decides whether cached resource keys belong to a given ambient data source by matching URL
 * schemes and path fragments. Each data source has its own rules: first exclusion patterns that
 * mark the other provider's resources, then inclusion patterns. Any data source id other than the
 * two known ones matches nothing.
 */
package ai.garvevel.maps.regionaloffline.ambient.bundle

import ai.garvevel.maps.regionaloffline.ambient.catalog.AmbientDataSource

internal object AmbientBundleUrlValidator {
    /**
     * An empty list is rejected, so a bundle with no keys never validates.
     */
    fun validate(cacheKeys: List<String>, dataSourceId: Int): Boolean {
        if (cacheKeys.isEmpty()) return false
        return cacheKeys.all { isCompatible(dataSourceId, it) }
    }

    fun incompatibleKeys(cacheKeys: List<String>, dataSourceId: Int): List<String> {
        // Returns the offending keys in their original order, with duplicates kept.
        return cacheKeys.filterNot { isCompatible(dataSourceId, it) }
    }

    fun isCompatibleUrl(dataSourceId: Int, url: String): Boolean {
        return isCompatible(dataSourceId, url)
    }

    /**
     * Any id other than TOMTOM or NB_MAP_TILE makes every URL incompatible.
     */
    private fun isCompatible(dataSourceId: Int, url: String): Boolean {
        return when (dataSourceId) {
            AmbientDataSource.TOMTOM -> isTomTomKey(url)
            AmbientDataSource.NB_MAP_TILE -> isMapTilerKey(url)
            else -> false
        }
    }

    private fun isTomTomKey(url: String): Boolean {
        if (url.startsWith("maptiler://", ignoreCase = true)) return false
        if (url.contains("/maps/streets", ignoreCase = true)) return false
        if (url.contains("/maps/dark", ignoreCase = true)) return false
        return url.startsWith("tomtom://", ignoreCase = true) || url.contains("/tt/", ignoreCase = true)
    }

    private fun isMapTilerKey(url: String): Boolean {
        if (url.startsWith("tomtom://", ignoreCase = true)) return false
        if (url.contains("basic_street-light", ignoreCase = true)) return false
        if (url.contains("basic_street-dark", ignoreCase = true)) return false
        if (url.contains("/tt/style", ignoreCase = true)) return false
        if (url.contains("/tt/sprite", ignoreCase = true)) return false
        if (url.contains("/tt/glyph", ignoreCase = true)) return false
        return url.startsWith("maptiler://", ignoreCase = true) ||
            url.contains("/maps/", ignoreCase = true) ||
            url.contains("/fonts/", ignoreCase = true) ||
            url.contains("/tiles/", ignoreCase = true)
    }
}
