/*
 * Builds lists of preview resources (style documents, glyph ranges, sprite sheets and TileJSON
 * files) for two tile data sources. Each entry pairs a label, a download URL and a cache key.
 * Style entries come first: the glyph, sprite and TileJSON lists read the cached style JSON stored
 * under the style entries' cache keys, and use fixed defaults when nothing is cached. Sprite
 * entries carry cache keys in the engine's form with an empty download URL, and
 * resolveSpriteDownloadUrl turns such a key back into a server URL. The server base and access key
 * are read from global options on every build, so nothing is held between calls.
 */
package ai.garvevel.maps.regionaloffline.release.resources

import ai.garvevel.maps.Garvevel
import ai.garvevel.maps.core.Style
import ai.garvevel.maps.regionaloffline.release.internal.TileServerDataSource
import android.content.Context
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONObject

object PreviewResourceCatalog {
    /**
     * Shared by the TOMTOM style URLs, sprite cache keys and glyph URLs, so changing it also
     * changes the sprite cache keys and stops earlier keys from matching.
     */
    private const val TOMTOM_STYLE_VERSION = "22.2.1-9"

    fun displayPixelRatio(context: Context): Float {
        return context.resources.displayMetrics.density.coerceAtLeast(1f)
    }

    /**
     * The label is a readable tag such as "style:Dark" or "glyph:<stack>:<range>". The cacheKey is
     * the lookup key in the resource cache. The downloadUrl may be empty, as it is for sprite
     * entries.
     */
    data class PreviewResourceEntry(
        val label: String,
        val downloadUrl: String,
        val cacheKey: String,
    )

    /**
     * Returns two entries, Bright then Dark, for each known source and an empty list for any other
     * id. The cache key comes from the predefined style lookup, not from the URL, so both sources
     * use the same keys for Bright and Dark.
     */
    fun styleEntries(dataSourceId: Int): List<PreviewResourceEntry> {
        val base = apiBase()
        val key = apiKey()
        return when (dataSourceId) {
            TileServerDataSource.TOMTOM ->
                listOf(
                    styleEntry(
                        "Bright",
                        "$base/tt/style/1/style/$TOMTOM_STYLE_VERSION/" +
                            "?map=2/basic_street-light&key=$key",
                        Style.getPredefinedStyle("Bright"),
                    ),
                    styleEntry(
                        "Dark",
                        "$base/tt/style/1/style/$TOMTOM_STYLE_VERSION/" +
                            "?map=2/basic_street-dark&key=$key",
                        Style.getPredefinedStyle("Dark"),
                    ),
                )
            TileServerDataSource.NB_MAP_TILE ->
                listOf(
                    styleEntry(
                        "Bright",
                        "$base/maps/streets/style.json?key=$key",
                        Style.getPredefinedStyle("Bright"),
                    ),
                    styleEntry(
                        "Dark",
                        "$base/maps/dark/style.json?key=$key",
                        Style.getPredefinedStyle("Dark"),
                    ),
                )
            else -> emptyList()
        }
    }

    /**
     * Uses only the built-in font stacks, with no template. For NB_MAP_TILE these are empty, so
     * this returns nothing for that source.
     */
    fun glyphEntries(dataSourceId: Int): List<PreviewResourceEntry> {
        return glyphEntriesForStacks(dataSourceId, fallbackFontStacks(dataSourceId), glyphsTemplate = null)
    }

    /** Glyph entries for the cached styles of [dataSourceId], minus excluded cache keys. */
    fun glyphPrefetchEntries(context: Context, dataSourceId: Int): List<PreviewResourceEntry> {
        // Removing excluded keys after the candidates are built keeps the exclusion list
        // independent of how the candidates are derived.
        val excluded = PreviewGlyphPrefetchExclusions.readExcludedCacheKeys(context, dataSourceId)
        return glyphCandidateEntries(context, dataSourceId)
            .filter { entry -> entry.cacheKey !in excluded }
    }

    /** Full glyph candidate list before exclusion filtering. */
    fun glyphCandidateEntries(context: Context, dataSourceId: Int): List<PreviewResourceEntry> {
        // Only styles already in the cache are read here. A style that is missing or fails to
        // parse is skipped without an error.
        val cachedStyles = readCachedCatalogStyleJsons(context, dataSourceId)
        val fontstacks =
            if (cachedStyles.isNotEmpty()) {
                StyleFontStackCollector.collectFromStyles(cachedStyles)
            } else {
                fallbackFontStacks(dataSourceId)
            }
        // With no cached styles NB_MAP_TILE has no fallback stacks, so it ends here with an empty
        // list.
        if (fontstacks.isEmpty()) return emptyList()
        // Uses the "glyphs" template of the first cached style that has one. Null means the keys
        // are built as provider URLs instead of engine URLs.
        val glyphsTemplate = readGlyphsTemplateFromCachedStyles(cachedStyles)
        return glyphEntriesForStacks(dataSourceId, fontstacks, glyphsTemplate)
    }

    /**
     * Builds a JSON/PNG pair from fixed canonical bases, without reading any cached style. Style
     * names other than Bright and Dark return an empty list straight from the inner when.
     */
    fun spriteEntriesForStyleName(
        styleName: String,
        dataSourceId: Int,
        pixelRatio: Float,
    ): List<PreviewResourceEntry> =
        when (dataSourceId) {
            TileServerDataSource.TOMTOM -> {
                val variant =
                    when (styleName) {
                        "Bright" -> "basic_street-light"
                        "Dark" -> "basic_street-dark"
                        else -> return emptyList()
                    }
                // The cache keys must match those the engine writes for these sprites, so the base
                // string and the retina suffix have to agree with canonicalSpriteBaseForStyleName.
                canonicalSpritePair(
                    "tomtom://sprites/$TOMTOM_STYLE_VERSION/$variant",
                    "sprite:$styleName",
                    pixelRatio,
                )
            }
            TileServerDataSource.NB_MAP_TILE -> {
                val base =
                    when (styleName) {
                        "Bright" -> "maptiler://sprites/streets/sprite"
                        "Dark" -> "maptiler://sprites/dark/sprite"
                        else -> return emptyList()
                    }
                canonicalSpritePair(base, "sprite:$styleName", pixelRatio)
            }
            else -> emptyList()
        }

    /** Engine canonical cache keys for all catalog styles on [dataSourceId]. */
    fun spriteEntriesForDataSource(
        context: Context,
        dataSourceId: Int,
    ): List<PreviewResourceEntry> {
        // One ratio is used for every style, so all pairs share the same "@2x" choice.
        val pixelRatio = displayPixelRatio(context)
        return PreviewStyleCatalog.styleNames.flatMap { styleName ->
            spriteEntriesForStyleName(styleName, dataSourceId, pixelRatio)
        }
    }

    /**
     * Unlike spriteEntriesForDataSource, this prefers the "sprite" URL inside each cached style.
     * It falls back to the canonical base only when that field is missing or blank, and skips a
     * style when neither exists.
     */
    fun spritePrefetchEntries(
        context: Context,
        dataSourceId: Int,
        pixelRatio: Float = displayPixelRatio(context),
    ): List<PreviewResourceEntry> {
        val entries = mutableListOf<PreviewResourceEntry>()
        styleEntries(dataSourceId).forEach { styleEntry ->
            val styleName = styleEntry.label.removePrefix("style:")
            val styleJson =
                AmbientStyleCache.readCachedResourceData(context, styleEntry.cacheKey)
                    ?.let { StyleJsonBytes.parseJSONObject(it) }
            val spriteBase =
                styleJson
                    ?.optString("sprite")
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
                    ?: canonicalSpriteBaseForStyleName(styleName, dataSourceId)
                    ?: return@forEach
            entries.addAll(spriteEntriesForSpriteBase(spriteBase, styleName, pixelRatio))
        }
        // Two styles that name the same sprite base would give the same keys. distinctBy keeps the
        // first entry for each key.
        return entries.distinctBy { it.cacheKey }
    }

    /**
     * Calls the prefetch list with the default display ratio, so probing checks the same keys that
     * prefetching writes.
     */
    fun spriteProbeEntries(
        context: Context,
        dataSourceId: Int,
    ): List<PreviewResourceEntry> = spritePrefetchEntries(context, dataSourceId)

    fun tileJsonPrefetchEntries(
        context: Context,
        dataSourceId: Int,
    ): List<PreviewResourceEntry> {
        // Only NB_MAP_TILE styles are scanned for TileJSON sources. Every other id returns
        // nothing.
        if (dataSourceId != TileServerDataSource.NB_MAP_TILE) return emptyList()
        val seen = linkedSetOf<String>()
        val entries = mutableListOf<PreviewResourceEntry>()
        styleEntries(dataSourceId).forEach { styleEntry ->
            val styleName = styleEntry.label.removePrefix("style:")
            // A style missing from the cache adds no TileJSON entries. It is not fetched here.
            val styleJson =
                AmbientStyleCache.readCachedResourceData(context, styleEntry.cacheKey)
                    ?.let { StyleJsonBytes.parseJSONObject(it) }
                    ?: return@forEach
            StyleTileJsonCollector.collectFromStyle(styleJson).forEach { tileJson ->
                if (seen.add(tileJson.url)) {
                    entries.add(
                        PreviewResourceEntry(
                            label = "tileJson:$styleName:${tileJson.sourceId}",
                            downloadUrl = tileJson.url,
                            cacheKey = tileJson.url,
                        ),
                    )
                }
            }
        }
        return entries
    }

    /**
     * Returns an empty list when the style has no "sprite" value, with no canonical fallback.
     */
    fun spriteEntriesFromStyleJson(
        styleJson: JSONObject,
        styleName: String,
        dataSourceId: Int,
        pixelRatio: Float,
    ): List<PreviewResourceEntry> {
        val spriteBase = styleJson.optString("sprite").trim()
        if (spriteBase.isEmpty()) return emptyList()
        return spriteEntriesForSpriteBase(spriteBase, styleName, pixelRatio)
    }

    /**
     * Covers only style documents and built-in glyph stacks. No sprite or TileJSON entries are
     * included here.
     */
    fun allPrefetchEntries(dataSourceId: Int): List<PreviewResourceEntry> =
        styleEntries(dataSourceId) + glyphEntries(dataSourceId)

    /**
     * Style names are paired with style JSONs by position. When there are more JSONs than names,
     * the extras are labelled "style<index>", for example "style2".
     */
    fun collectSpriteEntries(
        styleJsons: Iterable<JSONObject>,
        dataSourceId: Int,
        pixelRatio: Float,
        styleNames: Iterable<String> = PreviewStyleCatalog.styleNames,
    ): List<PreviewResourceEntry> {
        val seen = linkedSetOf<String>()
        val entries = mutableListOf<PreviewResourceEntry>()
        val styleNameList = styleNames.toList()
        styleJsons.forEachIndexed { index, styleJson ->
            val styleName = styleNameList.getOrNull(index) ?: "style$index"
            spriteEntriesFromStyleJson(styleJson, styleName, dataSourceId, pixelRatio).forEach { entry ->
                if (seen.add(entry.cacheKey)) {
                    entries.add(entry)
                }
            }
        }
        return entries
    }

    /**
     * The "style:" prefix here is what spritePrefetchEntries and tileJsonPrefetchEntries remove to
     * get the name back.
     */
    private fun styleEntry(
        name: String,
        downloadUrl: String,
        cacheKey: String,
    ) = PreviewResourceEntry("style:$name", downloadUrl, cacheKey)

    private fun canonicalSpritePair(
        canonicalBase: String,
        labelPrefix: String,
        pixelRatio: Float,
    ): List<PreviewResourceEntry> {
        val retinaSuffix = if (pixelRatio > 1f) "@2x" else ""
        val jsonKey = "$canonicalBase$retinaSuffix.json"
        val pngKey = "$canonicalBase$retinaSuffix.png"
        return listOf(
            PreviewResourceEntry("$labelPrefix$retinaSuffix.json", "", jsonKey),
            PreviewResourceEntry("$labelPrefix$retinaSuffix.png", "", pngKey),
        )
    }

    private fun apiBase(): String {
        val baseUrl = Garvevel.getTileServerOptions()?.getBaseURL()
        // Trailing slashes are removed because every URL is built as "$base/...". A missing option
        // or a null base URL falls back to the built-in default.
        return baseUrl?.trimEnd('/') ?: "https://api.garvevel.io"
    }

    /**
     * A null access key becomes an empty string, so the URLs still build, with an empty key
     * parameter.
     */
    private fun apiKey(): String = Garvevel.getAccessKey().orEmpty()

    fun resolveSpriteDownloadUrl(
        dataSourceId: Int,
        cacheKey: String,
    ): String {
        return resolveSpriteDownloadUrl(dataSourceId, cacheKey, apiBase(), apiKey())
    }

    /**
     * Keys that are already http(s) URLs are returned unchanged. Canonical keys are parsed back
     * into parts, and an empty string is returned for keys that cannot be parsed or for an unknown
     * source.
     */
    internal fun resolveSpriteDownloadUrl(
        dataSourceId: Int,
        cacheKey: String,
        base: String,
        key: String,
    ): String {
        if (cacheKey.startsWith("http://", ignoreCase = true) ||
            cacheKey.startsWith("https://", ignoreCase = true)
        ) {
            return cacheKey
        }
        return when (dataSourceId) {
            TileServerDataSource.TOMTOM -> {
                val suffix = cacheKey.removePrefix("tomtom://sprites/")
                // The cache key ends in a density-and-extension suffix such as "@2x.json", or in the
                // extension alone for the 1x keys built with an empty retina suffix.
                val match = Regex("""([^/]+)/([^@]+)((?:@\d+x)?\.\w+)$""").find(suffix) ?: return ""
                val version = match.groupValues[1]
                val variant = match.groupValues[2]
                val ext = match.groupValues[3]
                "$base/tt/sprite/1/sprite/$version/$variant$ext?map=2&key=$key"
            }
            TileServerDataSource.NB_MAP_TILE -> {
                val suffix = cacheKey.removePrefix("maptiler://sprites/")
                // A 1x key has no '@': its suffix is the extension alone.
                val at = suffix.indexOf('@').takeIf { it >= 0 } ?: suffix.lastIndexOf('.')
                // A suffix at index 0 or none means there is no style path before the suffix, so
                // no URL can be built and the empty string is returned.
                if (at <= 0) return ""
                val styleId = suffix.substring(0, at)
                val ext = suffix.substring(at)
                val theme = styleId.substringBeforeLast('/')
                "$base/maps/$theme/sprite$ext?key=$key"
            }
            else -> ""
        }
    }

    /**
     * Same http(s) pass-through as for sprites. Otherwise the URL is rebuilt from the stack and
     * range, and the engine-form cache key is ignored.
     */
    private fun resolveGlyphDownloadUrl(
        dataSourceId: Int,
        base: String,
        key: String,
        stack: String,
        cacheKey: String,
        range: PreviewGlyphRangePolicy.Range,
    ): String {
        if (cacheKey.startsWith("http://", ignoreCase = true) ||
            cacheKey.startsWith("https://", ignoreCase = true)
        ) {
            return cacheKey
        }
        return when (dataSourceId) {
            TileServerDataSource.TOMTOM -> tomTomGlyphDownloadUrl(base, key, stack, range)
            TileServerDataSource.NB_MAP_TILE -> mapTilerGlyphDownloadUrl(base, key, stack, range)
            else -> ""
        }
    }

    /**
     * Works like canonicalSpritePair, but the base can be a full URL with a query string, so the
     * suffix goes through engineSpriteResourceUrl.
     */
    private fun spriteEntriesForSpriteBase(
        spriteBase: String,
        styleName: String,
        pixelRatio: Float,
    ): List<PreviewResourceEntry> {
        val retinaSuffix = if (pixelRatio > 1f) "@2x" else ""
        val labelPrefix = "sprite:$styleName"
        return listOf(
            PreviewResourceEntry(
                "$labelPrefix$retinaSuffix.json",
                "",
                engineSpriteResourceUrl(spriteBase, "$retinaSuffix.json"),
            ),
            PreviewResourceEntry(
                "$labelPrefix$retinaSuffix.png",
                "",
                engineSpriteResourceUrl(spriteBase, "$retinaSuffix.png"),
            ),
        )
    }

    /** Fills `{fontstack}` and `{range}` in [glyphsTemplate] to build the engine's glyph URL. */
    internal fun engineGlyphResourceUrl(
        glyphsTemplate: String,
        fontStack: String,
        rangeStart: Int = 0,
        rangeEnd: Int = 255,
    ): String {
        // Example: template ".../{fontstack}/{range}.pbf" with stack "Open Sans Bold" and the
        // default range gives ".../Open%20Sans%20Bold/0-255.pbf".
        val encodedFont = urlEncodePathSegment(fontStack)
        val range = "$rangeStart-$rangeEnd"
        return glyphsTemplate
            .replace("{fontstack}", encodedFont)
            .replace("{range}", range)
    }

    /** Inserts [extension] before any query string of [spriteBase]. */
    internal fun engineSpriteResourceUrl(
        spriteBase: String,
        extension: String,
    ): String {
        val queryIndex = spriteBase.indexOf('?')
        if (queryIndex < 0) {
            return spriteBase + extension
        }
        val withoutQuery = spriteBase.substring(0, queryIndex)
        val query = spriteBase.substring(queryIndex)
        return withoutQuery + extension + query
    }

    /**
     * Must stay in step with the bases in spriteEntriesForStyleName, because both sets of keys
     * name the same cached sprites.
     */
    private fun canonicalSpriteBaseForStyleName(
        styleName: String,
        dataSourceId: Int,
    ): String? =
        when (dataSourceId) {
            TileServerDataSource.TOMTOM ->
                when (styleName) {
                    "Bright" ->
                        "tomtom://sprites/$TOMTOM_STYLE_VERSION/basic_street-light"
                    "Dark" ->
                        "tomtom://sprites/$TOMTOM_STYLE_VERSION/basic_street-dark"
                    else -> null
                }
            TileServerDataSource.NB_MAP_TILE ->
                when (styleName) {
                    "Bright" -> "maptiler://sprites/streets/sprite"
                    "Dark" -> "maptiler://sprites/dark/sprite"
                    else -> null
                }
            else -> null
        }

    /**
     * URLEncoder writes spaces as '+'. A literal '+' in the input is already encoded as "%2B", so
     * this replacement changes only spaces to "%20", the form a path segment needs. Commas become
     * "%2C".
     */
    private fun urlEncodePathSegment(value: String): String =
        URLEncoder.encode(value, StandardCharsets.UTF_8.name())
            .replace("+", "%20")

    private fun fallbackFontStacks(dataSourceId: Int): List<String> =
        when (dataSourceId) {
            TileServerDataSource.TOMTOM -> listOf("Noto-Medium", "Noto-Regular", "Noto-Bold")
            TileServerDataSource.NB_MAP_TILE -> emptyList()
            else -> emptyList()
        }

    /**
     * Every valid stack is crossed with every catalog range, stack by stack. For example, 3 stacks
     * and 2 ranges give 6 entries. When the source has no ranges, no entries are built.
     */
    private fun glyphEntriesForStacks(
        dataSourceId: Int,
        stacks: List<String>,
        glyphsTemplate: String?,
    ): List<PreviewResourceEntry> {
        val ranges = PreviewGlyphRangePolicy.catalogRanges(dataSourceId)
        if (ranges.isEmpty()) return emptyList()
        // The base and key are read once for the whole list, not once per entry.
        val base = apiBase()
        val key = apiKey()
        return buildList {
            stacks.filter(::isValidGlyphFontStack).forEach { stack ->
                ranges.forEach { range ->
                    add(
                        glyphEntryForStackRange(
                            dataSourceId = dataSourceId,
                            stack = stack,
                            range = range,
                            glyphsTemplate = glyphsTemplate,
                            base = base,
                            key = key,
                        ),
                    )
                }
            }
        }
    }

    /**
     * Without a template, the cache key equals the download URL. With a template, the cache key is
     * the engine's expanded glyph URL and the download URL is rebuilt for the provider. An unknown
     * source gets empty URL and key.
     */
    private fun glyphEntryForStackRange(
        dataSourceId: Int,
        stack: String,
        range: PreviewGlyphRangePolicy.Range,
        glyphsTemplate: String?,
        base: String,
        key: String,
    ): PreviewResourceEntry {
        val label = "glyph:$stack:${range.token()}"
        if (glyphsTemplate == null) {
            return when (dataSourceId) {
                TileServerDataSource.TOMTOM -> {
                    val url = tomTomGlyphDownloadUrl(base, key, stack, range)
                    PreviewResourceEntry(label, url, url)
                }
                TileServerDataSource.NB_MAP_TILE -> {
                    val url = mapTilerGlyphDownloadUrl(base, key, stack, range)
                    PreviewResourceEntry(label, url, url)
                }
                else -> PreviewResourceEntry(label, "", "")
            }
        }
        val cacheKey =
            engineGlyphResourceUrl(
                glyphsTemplate = glyphsTemplate,
                fontStack = stack,
                rangeStart = range.start,
                rangeEnd = range.end,
            )
        val downloadUrl =
            resolveGlyphDownloadUrl(
                dataSourceId = dataSourceId,
                base = base,
                key = key,
                stack = stack,
                cacheKey = cacheKey,
                range = range,
            )
        return PreviewResourceEntry(label, downloadUrl, cacheKey)
    }

    private fun tomTomGlyphDownloadUrl(
        base: String,
        key: String,
        stack: String,
        range: PreviewGlyphRangePolicy.Range,
    ): String {
        val encodedFont = urlEncodePathSegment(stack)
        return "$base/tt/style/1/glyph/$TOMTOM_STYLE_VERSION/$encodedFont/${range.httpFileToken()}?key=$key"
    }

    private fun mapTilerGlyphDownloadUrl(
        base: String,
        key: String,
        stack: String,
        range: PreviewGlyphRangePolicy.Range,
    ): String {
        val encodedFont = urlEncodePathSegment(stack)
        return "$base/fonts/$encodedFont/${range.httpFileToken()}?key=$key"
    }

    private fun readCachedCatalogStyleJsons(
        context: Context,
        dataSourceId: Int,
    ): List<JSONObject> {
        val styles = mutableListOf<JSONObject>()
        styleEntries(dataSourceId).forEach { styleEntry ->
            AmbientStyleCache.readCachedResourceData(context, styleEntry.cacheKey)
                ?.let { StyleJsonBytes.parseJSONObject(it) }
                ?.let { styles.add(it) }
        }
        return styles
    }

    /**
     * Only the first non-blank "glyphs" value is used. Cached styles with a different template do
     * not change the cache keys.
     */
    private fun readGlyphsTemplateFromCachedStyles(cachedStyles: List<JSONObject>): String? =
        cachedStyles.firstNotNullOfOrNull { styleJson ->
            styleJson.optString("glyphs").trim().takeIf { it.isNotEmpty() }
        }

    /**
     * Returns true only for the two sources that build glyph URLs.
     */
    fun glyphsConfigured(dataSourceId: Int): Boolean =
        dataSourceId == TileServerDataSource.TOMTOM || dataSourceId == TileServerDataSource.NB_MAP_TILE

    /**
     * Rejects blank values, anything containing brackets, and strings whose first comma-separated
     * token is an expression operator such as "interpolate". A font name like "Noto-Bold" passes.
     */
    private fun isValidGlyphFontStack(stack: String): Boolean {
        if (stack.isBlank()) return false
        if (stack.any { it == '[' || it == ']' }) return false
        val firstToken = stack.substringBefore(',').trim()
        if (firstToken.isEmpty()) return false
        if (firstToken in setOf("step", "interpolate", "match", "case", "literal", "zoom")) {
            return false
        }
        return true
    }
}
