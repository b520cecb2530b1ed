/*
 * Translates between the listed Ambient style names and their predefined style URIs in both
 * directions, falling back to the Bright URI whenever a name cannot be resolved.
 */
package ai.garvevel.maps.regionaloffline.ambient.catalog

import ai.garvevel.maps.core.Style

/**
 * Built-in Ambient styles, stored by name; URIs are resolved through [Style.getPredefinedStyle].
 */
internal object AmbientStyleCatalog {
    val styleNames = listOf(
        "Bright",
        "Dark",
    )

    fun uriForName(name: String): String {
        return runCatching {
            Style.getPredefinedStyle(name)
        }.getOrElse {
            // Any exception from the lookup falls back to Bright, so an unknown name returns the
            // Bright URI.
            Style.getPredefinedStyle("Bright")
        }
    }

    fun nameForUri(styleUri: String?): String? {
        if (styleUri.isNullOrBlank()) return null
        // Each call recomputes every listed name's URI, and the first name whose URI matches wins.
        return styleNames.firstOrNull { uriForName(it) == styleUri }
    }

    fun isCatalogUri(styleUri: String?): Boolean = nameForUri(styleUri) != null
}
