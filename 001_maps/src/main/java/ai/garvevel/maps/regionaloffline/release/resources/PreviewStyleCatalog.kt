/*
 * Maps the catalog's style names to predefined style URIs and back, falling back to the Bright
 * style whenever resolving a name throws.
 */
package ai.garvevel.maps.regionaloffline.release.resources

import ai.garvevel.maps.core.Style

/**
 * Ambient style names offered in the catalog.
 * Names are passed to [ai.garvevel.maps.core.Style.getPredefinedStyle].
 */
object PreviewStyleCatalog {

    val styleNames: List<String> = listOf("Bright", "Dark")

    fun uriForName(name: String): String = runCatching {
        Style.getPredefinedStyle(name)
    }.getOrElse {
        Style.getPredefinedStyle("Bright")
    }

    fun nameForUri(styleUri: String?): String? {
        // Null or blank URIs return null without resolving any style.
        if (styleUri.isNullOrBlank()) {
            return null
        }
        return styleNames.firstOrNull { uriForName(it) == styleUri }
    }

    fun isCatalogUri(styleUri: String?): Boolean = nameForUri(styleUri) != null
}
