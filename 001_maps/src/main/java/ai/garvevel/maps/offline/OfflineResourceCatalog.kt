/*
 * Builds lists of offline map resources for a data source id: style JSON, glyph ranges, and sprite
 * JSON/PNG pairs. Each resource is a label, a download URL and the key it is cached under. Style
 * entries come straight from the tile server base URL and access key. The glyph and sprite
 * prefetch lists first read those styles back from OfflineAmbientStyleCache, so they follow each
 * style's own URLs only after the styles are cached; otherwise they fall back to fixed font stacks
 * or canonical sprite bases. Only TOMTOM and NB_MAP_TILE get style entries, fallback lists or
 * canonical bases.
 */
package ai.garvevel.maps.offline

import ai.garvevel.maps.Garvevel
import ai.garvevel.maps.core.Style
import android.content.Context
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONObject
import ai.garvevel.maps.regionaloffline.RegionalOfflineDataSource

object OfflineResourceCatalog {
    /**
     * File name used in the fixed provider glyph URLs; it matches the default 0..255 range that
     * engineGlyphResourceUrl writes into templates.
     */
    private const val GLYPH_RANGE = "0-255.pbf"
    private const val TOMTOM_STYLE_VERSION = "22.2.1-9"

    fun displayPixelRatio(context: Context): Float {
        return context.resources.displayMetrics.density
            .coerceAtLeast(1f)
    }

    /**
     * The label is a kind prefix ("style:", "glyph:" or "sprite:") plus a name. The cacheKey is
     * what the cache is read by and what lists are deduplicated on. Sprite entries built here
     * always carry an empty downloadUrl.
     */
    data class OfflineResourceEntry(
        val label: String,
        val downloadUrl: String,
        val cacheKey: String,
    )

    /**
     * The base URL and key are read once per call. The cacheKey is whatever
     * Style.getPredefinedStyle returns for the name, not the download URL. spritePrefetchEntries
     * and readCachedCatalogStyleJsons look the cached style up by that key. Unknown sources get an
     * empty list.
     */
    fun styleEntries(dataSourceId: Int): List<OfflineResourceEntry> {
        val base = apiBase()
        val key = apiKey()
        return when (dataSourceId) {
            RegionalOfflineDataSource.TOMTOM -> listOf(
                styleEntry(
                    "Bright",
                    "$base/tt/style/1/style/$TOMTOM_STYLE_VERSION/?map=2/basic_street-light&key=$key",
                    Style.getPredefinedStyle("Bright"),
                ),
                styleEntry(
                    "Dark",
                    "$base/tt/style/1/style/$TOMTOM_STYLE_VERSION/?map=2/basic_street-dark&key=$key",
                    Style.getPredefinedStyle("Dark"),
                ),
            )

            RegionalOfflineDataSource.NB_MAP_TILE -> listOf(
                styleEntry("Bright", "$base/maps/streets/style.json?key=$key", Style.getPredefinedStyle("Bright")),
                styleEntry("Dark", "$base/maps/dark/style.json?key=$key", Style.getPredefinedStyle("Dark")),
            )

            else -> emptyList()
        }
    }

    fun glyphEntries(dataSourceId: Int): List<OfflineResourceEntry> {
        return glyphEntriesForStacks(dataSourceId, fontStacks = fallbackFontStacks(dataSourceId))
    }

    /**
     * If at least one catalog style is cached, the font stacks are collected from all cached
     * styles; otherwise the fixed fallback stacks are used. For example, NB_MAP_TILE with nothing
     * cached has no fallback stacks and returns an empty list. The glyphs template is null when no
     * cached style provides one, which switches to the provider's fixed URLs.
     */
    fun glyphPrefetchEntries(context: Context, dataSourceId: Int): List<OfflineResourceEntry> {
        val styleJsons = readCachedCatalogStyleJsons(context, dataSourceId)
        val stacks = if (styleJsons.isNotEmpty()) {
            OfflineStyleFontStackCollector.collectFromStyles(styleJsons)
        } else {
            fallbackFontStacks(dataSourceId)
        }
        if (stacks.isEmpty()) return emptyList()
        val glyphsTemplate = readGlyphsTemplateFromCachedStyles(styleJsons)
        return glyphEntriesForStacks(dataSourceId, stacks, glyphsTemplate)
    }

    fun spriteEntriesForStyleName(
        styleName: String,
        dataSourceId: Int,
        pixelRatio: Float,
    ): List<OfflineResourceEntry> {
        return when (dataSourceId) {
            RegionalOfflineDataSource.TOMTOM -> {
                // The `return emptyList()` in the else branch leaves the whole function, so an
                // unknown style name yields no sprites rather than a pair.
                val slug = when (styleName) {
                    "Bright" -> "basic_street-light"
                    "Dark" -> "basic_street-dark"
                    else -> return emptyList()
                }
                canonicalSpritePair(
                    canonicalBase = "tomtom://sprites/$TOMTOM_STYLE_VERSION/$slug",
                    labelPrefix = "sprite:$styleName",
                    pixelRatio = pixelRatio,
                )
            }

            RegionalOfflineDataSource.NB_MAP_TILE -> {
                val canonicalBase = when (styleName) {
                    "Bright" -> "maptiler://sprites/streets/sprite"
                    "Dark" -> "maptiler://sprites/dark/sprite"
                    else -> return emptyList()
                }
                canonicalSpritePair(
                    canonicalBase = canonicalBase,
                    labelPrefix = "sprite:$styleName",
                    pixelRatio = pixelRatio,
                )
            }

            else -> emptyList()
        }
    }

    /**
     * Covers every name in OfflinePreviewStyleCatalog.styleNames at device density. Names other
     * than Bright and Dark contribute nothing.
     */
    fun spriteEntriesForDataSource(context: Context, dataSourceId: Int): List<OfflineResourceEntry> {
        val pixelRatio = displayPixelRatio(context)
        return OfflinePreviewStyleCatalog.styleNames.flatMap { styleName ->
            spriteEntriesForStyleName(styleName, dataSourceId, pixelRatio)
        }
    }

    /**
     * Walks the catalog style entries, so unknown sources give an empty list. The style name comes
     * from the label, so "style:Dark" becomes "Dark". distinctBy keeps the first entry per
     * cacheKey, which means two styles sharing one sprite base produce a single JSON/PNG pair.
     */
    fun spritePrefetchEntries(
        context: Context,
        dataSourceId: Int,
        pixelRatio: Float = displayPixelRatio(context),
    ): List<OfflineResourceEntry> {
        return styleEntries(dataSourceId)
            .flatMap { styleEntry ->
                val styleName = styleEntry.label.removePrefix("style:")
                // When no bytes are cached under the style's key, styleJson is null and the
                // canonical base is used instead. A style with neither a cached sprite nor a
                // canonical base is skipped by the return below.
                val styleJson = OfflineAmbientStyleCache.readCachedResourceData(
                    context,
                    styleEntry.cacheKey,
                )?.let(OfflineStyleJsonBytes::parseJSONObject)
                // Prefer the cached style's own sprite URL, else the provider's canonical base.
                val spriteBase = styleJson?.optString("sprite")?.trim()?.takeIf {
                    it.isNotEmpty()
                } ?: canonicalSpriteBaseForStyleName(styleName, dataSourceId)
                    ?: return@flatMap emptyList()
                spriteEntriesForSpriteBase(spriteBase, styleName, pixelRatio)
            }
            .distinctBy { it.cacheKey }
    }

    /**
     * Returns exactly the prefetch list at the device's own pixel ratio.
     */
    fun spriteProbeEntries(context: Context, dataSourceId: Int): List<OfflineResourceEntry> {
        return spritePrefetchEntries(context, dataSourceId)
    }

    /**
     * optString gives "" for a missing "sprite" key, so styles without a sprite yield no entries.
     */
    fun spriteEntriesFromStyleJson(
        styleJson: JSONObject,
        styleName: String,
        dataSourceId: Int,
        pixelRatio: Float,
    ): List<OfflineResourceEntry> {
        val spriteBase = styleJson.optString("sprite").trim()
        if (spriteBase.isEmpty()) return emptyList()
        return spriteEntriesForSpriteBase(spriteBase, styleName, pixelRatio)
    }

    /**
     * Style entries followed by the fallback-stack glyphs. Nothing is read from the cache, and no
     * sprites are included.
     */
    fun allPrefetchEntries(dataSourceId: Int): List<OfflineResourceEntry> =
        styleEntries(dataSourceId) + glyphEntries(dataSourceId)

    /**
     * Style JSONs are paired with names by position. Any JSON beyond the name list is named
     * "style<index>"; for example, the third JSON with two names becomes "style2". The seen set
     * keeps only the first entry per cacheKey, and insertion order is kept.
     */
    fun collectSpriteEntries(
        styleJsons: Iterable<JSONObject>,
        dataSourceId: Int,
        pixelRatio: Float,
        styleNames: Iterable<String> = OfflinePreviewStyleCatalog.styleNames,
    ): List<OfflineResourceEntry> {
        val seen = LinkedHashSet<String>()
        val result = mutableListOf<OfflineResourceEntry>()
        val names = styleNames.toList()
        styleJsons.forEachIndexed { index, styleJson ->
            val styleName = names.getOrElse(index) { "style$index" }
            spriteEntriesFromStyleJson(styleJson, styleName, dataSourceId, pixelRatio).forEach { entry ->
                if (seen.add(entry.cacheKey)) result.add(entry)
            }
        }
        return result
    }

    private fun styleEntry(
        name: String,
        downloadUrl: String,
        cacheKey: String,
    ): OfflineResourceEntry {
        return OfflineResourceEntry(
            label = "style:$name",
            downloadUrl = downloadUrl,
            cacheKey = cacheKey,
        )
    }

    private fun canonicalSpritePair(
        canonicalBase: String,
        labelPrefix: String,
        pixelRatio: Float,
    ): List<OfflineResourceEntry> {
        val suffix = if (pixelRatio > 1f) "@2x" else ""
        return listOf(
            OfflineResourceEntry(
                label = "$labelPrefix$suffix.json",
                downloadUrl = "",
                cacheKey = "$canonicalBase$suffix.json",
            ),
            OfflineResourceEntry(
                label = "$labelPrefix$suffix.png",
                downloadUrl = "",
                cacheKey = "$canonicalBase$suffix.png",
            ),
        )
    }

    /**
     * A trailing slash is trimmed so "$base/..." never doubles it; for example, a base ending in
     * "/" loses that slash. A built-in default is used when either the options or the base URL is
     * null.
     */
    private fun apiBase(): String =
        Garvevel.getTileServerOptions()?.getBaseURL()?.trimEnd('/')
            ?: "https://api.garvevel.io"

    /**
     * A null access key is turned into an empty string so the URLs can still be built.
     */
    private fun apiKey(): String = Garvevel.getAccessKey() ?: ""

    /**
     * The same URL serves as both the download URL and the cache key.
     */
    private fun tomTomGlyphEntry(
        base: String,
        key: String,
        stack: String,
    ): OfflineResourceEntry {
        val encoded = urlEncodePathSegment(stack)
        val url =
            "$base/tt/style/1/glyph/$TOMTOM_STYLE_VERSION/$encoded/$GLYPH_RANGE?key=$key"
        return OfflineResourceEntry(
            label = "glyph:$stack",
            downloadUrl = url,
            cacheKey = url,
        )
    }

    private fun mapTilerGlyphEntry(
        base: String,
        key: String,
        stack: String,
    ): OfflineResourceEntry {
        val encoded = urlEncodePathSegment(stack)
        val url = "$base/fonts/$encoded/$GLYPH_RANGE?key=$key"
        return OfflineResourceEntry(
            label = "glyph:$stack",
            downloadUrl = url,
            cacheKey = url,
        )
    }

    private fun resolveGlyphDownloadUrl(
        dataSourceId: Int,
        base: String,
        key: String,
        stack: String,
        cacheKey: String,
    ): String {
        if (cacheKey.startsWith("http://", ignoreCase = true) ||
            cacheKey.startsWith("https://", ignoreCase = true)
        ) {
            return cacheKey
        }
        // Non-HTTP cache keys are fetched from the provider's own glyph endpoint.
        return when (dataSourceId) {
            RegionalOfflineDataSource.TOMTOM -> tomTomGlyphEntry(base, key, stack).downloadUrl
            RegionalOfflineDataSource.NB_MAP_TILE -> mapTilerGlyphEntry(base, key, stack).downloadUrl
            else -> ""
        }
    }

    /**
     * Only TOMTOM has fixed stacks; NB_MAP_TILE glyphs depend on cached styles supplying stacks.
     */
    private fun fallbackFontStacks(dataSourceId: Int): List<String> {
        return if (dataSourceId == RegionalOfflineDataSource.TOMTOM) listOf("Noto-Medium", "Noto-Regular", "Noto-Bold") else emptyList()
    }

    /**
     * Stacks that fail isValidGlyphFontStack are dropped. With a template, the cache key is the
     * filled template and the download URL is resolved from it. Without one, each provider's fixed
     * URL is both. An unknown source without a template gets an entry whose URL and key are both
     * empty.
     */
    private fun glyphEntriesForStacks(
        dataSourceId: Int,
        fontStacks: List<String>,
        glyphsTemplate: String? = null,
    ): List<OfflineResourceEntry> {
        val base = apiBase()
        val key = apiKey()
        return fontStacks.mapNotNull { stack ->
            if (!isValidGlyphFontStack(stack)) return@mapNotNull null
            if (glyphsTemplate != null) {
                val cacheKey = engineGlyphResourceUrl(glyphsTemplate, stack)
                OfflineResourceEntry(
                    label = "glyph:$stack",
                    downloadUrl = resolveGlyphDownloadUrl(
                        dataSourceId,
                        base,
                        key,
                        stack,
                        cacheKey,
                    ),
                    cacheKey = cacheKey,
                )
            } else {
                when (dataSourceId) {
                    RegionalOfflineDataSource.TOMTOM -> tomTomGlyphEntry(base, key, stack)
                    RegionalOfflineDataSource.NB_MAP_TILE -> mapTilerGlyphEntry(base, key, stack)
                    else -> OfflineResourceEntry("glyph:$stack", "", "")
                }
            }
        }
    }

    /**
     * Rejects values that look like serialized style expressions rather than font names.
     * "Noto-Bold" passes. "[Noto]" fails on the brackets, and "step, zoom" fails because its first
     * comma-separated token is "step".
     */
    private fun isValidGlyphFontStack(stack: String): Boolean {
        if (stack.isBlank()) return false
        if (stack.any { it == '[' || it == ']' }) return false
        val first = stack.substringBefore(',').trim()
        if (first.isEmpty()) return false
        return first !in setOf(
            "step",
            "interpolate",
            "match",
            "case",
            "literal",
            "zoom",
        )
    }

    /**
     * Only catalog styles whose bytes are cached are returned, in catalog order.
     */
    private fun readCachedCatalogStyleJsons(context: Context, dataSourceId: Int): List<JSONObject> {
        return styleEntries(dataSourceId).mapNotNull { styleEntry ->
            val bytes = OfflineAmbientStyleCache.readCachedResourceData(
                context,
                styleEntry.cacheKey,
            ) ?: return@mapNotNull null
            OfflineStyleJsonBytes.parseJSONObject(bytes)
        }
    }

    /**
     * The first cached style with a non-empty "glyphs" value wins. That single template is then
     * applied to every stack, including stacks collected from other styles.
     */
    private fun readGlyphsTemplateFromCachedStyles(styleJsons: List<JSONObject>): String? {
        return styleJsons.firstNotNullOfOrNull { json ->
            json.optString("glyphs").trim().takeIf { it.isNotEmpty() }
        }
    }

    private fun spriteEntriesForSpriteBase(
        spriteBase: String,
        styleName: String,
        pixelRatio: Float,
    ): List<OfflineResourceEntry> {
        val suffix = if (pixelRatio > 1f) "@2x" else ""
        val labelPrefix = "sprite:$styleName"
        return listOf(
            OfflineResourceEntry(
                label = "$labelPrefix$suffix.json",
                downloadUrl = "",
                cacheKey = engineSpriteResourceUrl(spriteBase, "$suffix.json"),
            ),
            OfflineResourceEntry(
                label = "$labelPrefix$suffix.png",
                downloadUrl = "",
                cacheKey = engineSpriteResourceUrl(spriteBase, "$suffix.png"),
            ),
        )
    }

    /**
     * Every "{fontstack}" is replaced with the encoded stack, and every "{range}" with
     * "start-end". For example, "x/fonts/{fontstack}/{range}.pbf" with "Noto Sans" gives
     * "x/fonts/Noto%20Sans/0-255.pbf". A template without these placeholders is returned
     * unchanged.
     */
    internal fun engineGlyphResourceUrl(
        glyphsTemplate: String,
        fontStack: String,
        rangeStart: Int = 0,
        rangeEnd: Int = 255,
    ): String {
        val rangeToken = "$rangeStart-$rangeEnd"
        return glyphsTemplate
            .replace("{fontstack}", urlEncodePathSegment(fontStack))
            .replace("{range}", rangeToken)
    }

    internal fun engineSpriteResourceUrl(spriteBase: String, extension: String): String {
        val queryStart = spriteBase.indexOf('?')
        return if (queryStart >= 0) {
            spriteBase.substring(0, queryStart) + extension + spriteBase.substring(queryStart)
        } else {
            spriteBase + extension
        }
    }

    /**
     * These bases match the ones in spriteEntriesForStyleName. If they differ, canonical sprite
     * cache keys from the two paths stop matching.
     */
    private fun canonicalSpriteBaseForStyleName(styleName: String, dataSourceId: Int): String? {
        return when (dataSourceId) {
            RegionalOfflineDataSource.TOMTOM -> when (styleName) {
                "Bright" -> "tomtom://sprites/$TOMTOM_STYLE_VERSION/basic_street-light"
                "Dark" -> "tomtom://sprites/$TOMTOM_STYLE_VERSION/basic_street-dark"
                else -> null
            }
            RegionalOfflineDataSource.NB_MAP_TILE -> when (styleName) {
                "Bright" -> "maptiler://sprites/streets/sprite"
                "Dark" -> "maptiler://sprites/dark/sprite"
                else -> null
            }
            else -> null
        }
    }

    /**
     * URLEncoder form-encodes, turning spaces into "+". Replacing "+" with "%20" makes the value
     * usable as a path segment: "Noto Sans,Bold" becomes "Noto%20Sans%2CBold".
     */
    private fun urlEncodePathSegment(value: String): String {
        val encoded = URLEncoder.encode(value, StandardCharsets.UTF_8.name())
        return encoded.replace("+", "%20")
    }

    /**
     * True only for TOMTOM and NB_MAP_TILE, regardless of what is cached.
     */
    fun glyphsConfigured(dataSourceId: Int): Boolean {
        return dataSourceId == RegionalOfflineDataSource.TOMTOM || dataSourceId == RegionalOfflineDataSource.NB_MAP_TILE
    }
}
