package ai.garvevel.maps.regionaloffline.release_v2.resources

import ai.garvevel.maps.core.Style
import ai.garvevel.maps.style.NGLWellKnownTileServer
import ai.garvevel.maps.util.TileServerOptions

/**
 * Built-in style catalog for preview switching/downloading only.
 */
object PreviewStyleCatalog {

    /**
     * Order matters: nameForUri returns the first name here whose URI matches, so earlier entries
     * win if two names share a URI.
     */
    val styleNames: List<String> = listOf("Bright", "Dark")

    /**
     * Returns a built-in style URI by logical style name.
     * Falls back to Bright if the lookup for the requested name fails.
     */
    fun uriForName(name: String): String {
        return try {
            Style.getPredefinedStyle(name)
        } catch (_: Throwable) {
            // Any failure for an unknown name resolves to Bright, so a bad name still yields a
            // usable URI; a failure here propagates.
            Style.getPredefinedStyle("Bright")
        }
    }

    /**
     * Returns the catalog logical name for a given URI, or null when URI is not part of the catalog.
     */
    fun nameForUri(styleUri: String?): String? {
        if (styleUri.isNullOrBlank()) return null
        // Compares exact strings, so a URI differing only in case or query parameters is not
        // recognised.
        return styleNames.firstOrNull { uriForName(it) == styleUri }
    }

    /**
     * Resolves the logical style name for a URI using the SDK tile-server catalog.
     */
    fun resolveLogicalName(styleUri: String?): String? {
        if (styleUri.isNullOrBlank()) return null
        // Rebuilds the SDK entry list on every call; isCatalogUri pays this cost too.
        return resolveLogicalName(styleUri, catalogStyleEntries())
    }

    /**
     * Returns the logical name of the first entry whose URI matches, or null.
     */
    internal fun resolveLogicalName(
        styleUri: String,
        entries: List<CatalogStyleEntry>,
    ): String? {
        // First match wins when several tile servers publish the same URL under different names.
        entries.firstOrNull { it.uri == styleUri }?.let { return it.logicalName }
        return null
    }

    data class CatalogStyleEntry(val logicalName: String, val uri: String)

    /**
     * All default styles exposed by the SDK tile-server presets (not limited to [styleNames]).
     */
    internal fun catalogStyleEntries(): List<CatalogStyleEntry> {
        val entries = mutableListOf<CatalogStyleEntry>()
        for (tileServer in NGLWellKnownTileServer.values()) {
            // A tile server whose options cannot be read is skipped rather than failing the whole
            // catalog.
            val styles = runCatching { TileServerOptions.get(tileServer).defaultStyles }.getOrNull()
                ?: continue
            for (style in styles) {
                val name = style.name
                val url = style.url
                // Entries missing either a name or a URL are dropped so every returned entry can
                // be matched and labelled.
                if (!name.isNullOrBlank() && !url.isNullOrBlank()) {
                    entries += CatalogStyleEntry(logicalName = name, uri = url)
                }
            }
        }
        return entries
    }

    /**
     * True when the URI matches a built-in SDK catalog style URI.
     */
    fun isCatalogUri(styleUri: String?): Boolean =
        resolveLogicalName(styleUri) != null
}
