/*
 * Builds the offline prefetch lists for a map data source (styles, sprites, TileJSON sources and
 * glyphs) as label, download URL and cache key triples, and maps sprite cache keys back to HTTP
 * download URLs. Style entries are the root: the sprite, TileJSON and glyph builders read each
 * style entry's cached JSON through AmbientStyleCache. They use its sprite base, sources and
 * glyphs template when present, and fall back to fixed sprite bases and font stacks when not.
 * Sprite entries carry an empty download URL that resolveSpriteDownloadUrl derives later from the
 * cache key. An unknown data source id gets no style entries, so every builder that starts from
 * them returns nothing.
 */
package ai.garvevel.maps.regionaloffline.ambient.catalog

import ai.garvevel.maps.Garvevel
import ai.garvevel.maps.core.Style
import ai.garvevel.maps.regionaloffline.ambient.cache.AmbientStyleCache
import android.content.Context
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONObject

/**
 * Holds no state of its own; each call recomputes its lists and reads the API base and key from
 * Garvevel at call time, so changed tile server options show up on the next call.
 */
internal object AmbientResourceCatalog {

    val SPRITE_EXPORT_RATIOS: List<Float> = listOf(1f, 2f)

    /**
     * One resource to fetch. downloadUrl may be empty when it is derived later from cacheKey, and
     * cacheKey is the value the cache lookups and every distinctBy step compare.
     */
    data class AmbientResourceEntry(
        val label: String,
        val downloadUrl: String,
        val cacheKey: String
    )

    fun displayPixelRatio(context: Context): Float {
        return context.resources.displayMetrics.density
            .coerceAtLeast(1f)
    }

    /**
     * The cache key of a style entry is what Style.getPredefinedStyle returns for the style name,
     * not the download URL, so cached style bytes are read back by that value.
     */
    fun styleEntries(dataSourceId: Int): List<AmbientResourceEntry> {
        val base = apiBase()
        val key = apiKey()
        return when (dataSourceId) {
            // Both URLs share the same path shape and differ only in the map slug, which must
            // match the slugs used for sprites below.
            AmbientDataSource.TOMTOM -> {
                val brightPath =
                    "/tt/style/1/style/$TOMTOM_STYLE_VERSION/?map=2/basic_street-light"
                val darkPath =
                    "/tt/style/1/style/$TOMTOM_STYLE_VERSION/?map=2/basic_street-dark"
                // Labels come out as style:Bright and style:Dark; later builders strip the style:
                // prefix to recover the style name.
                listOf(
                    styleEntry("Bright", "$base$brightPath&key=$key", Style.getPredefinedStyle("Bright")),
                    styleEntry("Dark", "$base$darkPath&key=$key", Style.getPredefinedStyle("Dark"))
                )
            }
            AmbientDataSource.NB_MAP_TILE -> {
                listOf(
                    styleEntry("Bright", "$base/maps/streets/style.json?key=$key", Style.getPredefinedStyle("Bright")),
                    styleEntry("Dark", "$base/maps/dark/style.json?key=$key", Style.getPredefinedStyle("Dark"))
                )
            }
            else -> emptyList()
        }
    }

    /**
     * Glyph entries from the fallback font stacks and policy ranges, without a style glyphs template.
     */
    fun glyphEntries(dataSourceId: Int): List<AmbientResourceEntry> {
        return glyphEntriesForStacks(
            dataSourceId = dataSourceId,
            fontStacks = fallbackFontStacks(dataSourceId),
            glyphsTemplate = null
        )
    }

    /**
     * Glyph candidates minus the cache keys excluded for this data source.
     */
    fun glyphPrefetchEntries(context: Context, dataSourceId: Int): List<AmbientResourceEntry> {
        // Exclusions are read per data source before filtering, so a key excluded for one source
        // does not affect another.
        val excluded = AmbientGlyphPrefetchExclusions.readExcludedCacheKeys(context, dataSourceId)
        return glyphCandidateEntries(context, dataSourceId).filter {
            it.cacheKey !in excluded
        }
    }

    /** Glyph entries before exclusion filtering; font stacks come from cached styles or the fallback list. */
    fun glyphCandidateEntries(context: Context, dataSourceId: Int): List<AmbientResourceEntry> {
        // Only styles already in the cache contribute; uncached or unparseable ones are skipped,
        // so the result can change after styles are downloaded.
        val styleJsons = readCachedCatalogStyleJsons(context, dataSourceId)
        // Cached styles win over the fallback list even if they declare fewer stacks; with none
        // cached, NB_MAP_TILE has no fallback stacks and ends up empty here.
        val stacks = if (styleJsons.isNotEmpty()) {
            StyleFontStackCollector.collectFromStyles(styleJsons)
        } else {
            fallbackFontStacks(dataSourceId)
        }
        if (stacks.isEmpty()) {
            return emptyList()
        }
        // An empty style list yields a null template, which makes each entry use the data source's
        // own glyph URL as both download URL and cache key.
        val glyphsTemplate = readGlyphsTemplateFromCachedStyles(styleJsons)
        return glyphEntriesForStacks(dataSourceId, stacks, glyphsTemplate)
    }

    fun spriteEntriesForStyleName(
        styleName: String,
        dataSourceId: Int,
        pixelRatio: Float
    ): List<AmbientResourceEntry> {
        return when (dataSourceId) {
            AmbientDataSource.TOMTOM -> {
                // The return in the else branch leaves the whole function, so an unknown style
                // name yields an empty list rather than a partial pair.
                val slug = when (styleName) {
                    "Bright" -> "basic_street-light"
                    "Dark" -> "basic_street-dark"
                    else -> return emptyList()
                }
                val base = "tomtom://sprites/$TOMTOM_STYLE_VERSION/$slug"
                canonicalSpritePair(base, "sprite:$styleName", pixelRatio)
            }
            AmbientDataSource.NB_MAP_TILE -> {
                val base = when (styleName) {
                    "Bright" -> "maptiler://sprites/streets/sprite"
                    "Dark" -> "maptiler://sprites/dark/sprite"
                    else -> return emptyList()
                }
                canonicalSpritePair(base, "sprite:$styleName", pixelRatio)
            }
            else -> emptyList()
        }
    }

    fun spriteEntriesForDataSource(
        context: Context,
        dataSourceId: Int
    ): List<AmbientResourceEntry> {
        val ratio = displayPixelRatio(context)
        // One pair per catalog style name, all at the screen's ratio; names other than Bright and
        // Dark contribute nothing.
        return AmbientStyleCatalog.styleNames.flatMap { styleName ->
            spriteEntriesForStyleName(styleName, dataSourceId, ratio)
        }
    }

    /**
     * Sprite entries for the given pixel ratio (`@2x` above 1).
     * Uses sprite base URLs from cached style JSON when present; otherwise MapTiler/TomTom canonical bases.
     */
    fun spritePrefetchEntries(
        context: Context,
        dataSourceId: Int,
        pixelRatio: Float = displayPixelRatio(context)
    ): List<AmbientResourceEntry> {
        val entries = mutableListOf<AmbientResourceEntry>()
        for (styleEntry in styleEntries(dataSourceId)) {
            // Turns the label style:Bright back into Bright, which the canonical base lookup and
            // the sprite labels expect.
            val styleName = styleEntry.label.removePrefix("style:")
            val styleJson = AmbientStyleCache.readCachedResourceData(
                context,
                styleEntry.cacheKey
            )?.let { StyleJsonBytes.parseJSONObject(it) }
            // A cached style's non-blank sprite field takes priority; otherwise the canonical base
            // is used, and a style name with neither is skipped entirely.
            val spriteBase = styleJson?.optString("sprite")?.trim()?.takeIf { it.isNotEmpty() }
                ?: canonicalSpriteBaseForStyleName(styleName, dataSourceId)
                ?: continue
            entries.addAll(spriteEntriesForSpriteBase(spriteBase, styleName, pixelRatio))
        }
        // Styles whose sprite bases resolve to the same URL would produce identical keys; only the
        // first of each survives.
        return entries.distinctBy { it.cacheKey }
    }

    /** Sprite entries for every ratio in [SPRITE_EXPORT_RATIOS]. */
    fun spriteExportEntries(context: Context, dataSourceId: Int): List<AmbientResourceEntry> {
        // Runs the prefetch builder once at ratio 1 and once at ratio 2, then drops keys repeated
        // across the two passes.
        return SPRITE_EXPORT_RATIOS
            .flatMap { ratio -> spritePrefetchEntries(context, dataSourceId, ratio) }
            .distinctBy { it.cacheKey }
    }

    fun collectPrefetchEntries(
        context: Context,
        dataSourceId: Int
    ): List<AmbientResourceEntry> {
        // Order matters: distinctBy keeps the first entry per cache key, so a style entry wins
        // over any later entry that shares its key.
        val all = mutableListOf<AmbientResourceEntry>()
        all.addAll(styleEntries(dataSourceId))
        all.addAll(spriteExportEntries(context, dataSourceId))
        all.addAll(tileJsonPrefetchEntries(context, dataSourceId))
        all.addAll(glyphPrefetchEntries(context, dataSourceId))
        return all.distinctBy { it.cacheKey }
    }

    fun collectPrefetchCacheKeys(
        context: Context,
        dataSourceId: Int
    ): List<String> {
        // Blank keys, such as the empty ones glyphEntryForStackRange builds for a data source it
        // does not know, are dropped from the key list.
        return collectPrefetchEntries(context, dataSourceId).map { it.cacheKey }.filter { it.isNotBlank() }
    }

    fun hasCachedStyleEntries(context: Context, dataSourceId: Int): Boolean {
        // True as soon as one style is cached, so a partial style download already counts.
        return styleEntries(dataSourceId).any {
            AmbientStyleCache.isResourceCached(context, it.cacheKey)
        }
    }

    fun spriteProbeEntries(
        context: Context,
        dataSourceId: Int
    ): List<AmbientResourceEntry> {
        // Uses the screen's pixel ratio, so the probe checks only the sprite variant this device
        // would load.
        return spritePrefetchEntries(context, dataSourceId)
    }

    fun tileJsonPrefetchEntries(
        context: Context,
        dataSourceId: Int
    ): List<AmbientResourceEntry> {
        // Only NB_MAP_TILE styles are scanned for TileJSON sources; every other id returns an
        // empty list.
        if (dataSourceId != AmbientDataSource.NB_MAP_TILE) {
            return emptyList()
        }
        val seen = mutableSetOf<String>()
        val entries = mutableListOf<AmbientResourceEntry>()
        for (styleEntry in styleEntries(dataSourceId)) {
            val styleName = styleEntry.label.removePrefix("style:")
            // A style missing from the cache or failing to parse is skipped, so TileJSON entries
            // appear only after the style itself is cached.
            val bytes = AmbientStyleCache.readCachedResourceData(context, styleEntry.cacheKey) ?: continue
            val styleJson = StyleJsonBytes.parseJSONObject(bytes) ?: continue
            for (sourceJson in StyleTileJsonCollector.collectFromStyle(styleJson)) {
                // The set spans both styles, so a source URL shared by Bright and Dark is added
                // once, labelled with the first style that listed it.
                if (seen.add(sourceJson.url)) {
                    entries.add(
                        AmbientResourceEntry(
                            "tileJson:$styleName:${sourceJson.sourceId}",
                            sourceJson.url,
                            sourceJson.url
                        )
                    )
                }
            }
        }
        return entries
    }

    /** Sprite entries for a single style, keeping any query string of the sprite base. */
    fun spriteEntriesFromStyleJson(
        styleJson: JSONObject,
        styleName: String,
        dataSourceId: Int,
        pixelRatio: Float
    ): List<AmbientResourceEntry> {
        // optString gives an empty string for a missing sprite field, so a style without sprites
        // yields no entries.
        val spriteBase = styleJson.optString("sprite").trim()
        if (spriteBase.isEmpty()) {
            return emptyList()
        }
        return spriteEntriesForSpriteBase(spriteBase, styleName, pixelRatio)
    }

    fun allPrefetchEntries(dataSourceId: Int): List<AmbientResourceEntry> {
        // Uses the fallback font stacks only and includes no sprite or TileJSON entries; the sum
        // is not deduplicated.
        return styleEntries(dataSourceId) + glyphEntries(dataSourceId)
    }

    fun collectSpriteEntries(
        styleJsons: Iterable<JSONObject>,
        dataSourceId: Int,
        pixelRatio: Float,
        styleNames: Iterable<String> = AmbientStyleCatalog.styleNames
    ): List<AmbientResourceEntry> {
        val entries = mutableListOf<AmbientResourceEntry>()
        val seen = mutableSetOf<String>()
        // Style JSONs are paired with names by position; a JSON past the end of the name list is
        // named style0, style1 and so on by its index.
        val names = styleNames.toList()
        styleJsons.forEachIndexed { index, styleJson ->
            val styleName = names.getOrNull(index) ?: "style$index"
            for (entry in spriteEntriesFromStyleJson(styleJson, styleName, dataSourceId, pixelRatio)) {
                // Deduplicates by cache key across styles, so two styles sharing one sprite base
                // contribute a single json and png pair.
                if (seen.add(entry.cacheKey)) {
                    entries.add(entry)
                }
            }
        }
        return entries
    }

    /**
     * Prefixes the label with style:, which spritePrefetchEntries and tileJsonPrefetchEntries
     * strip again.
     */
    private fun styleEntry(name: String, downloadUrl: String, cacheKey: String): AmbientResourceEntry {
        return AmbientResourceEntry(
            label = "style:$name",
            downloadUrl = downloadUrl,
            cacheKey = cacheKey
        )
    }

    private fun canonicalSpritePair(
        canonicalBase: String,
        labelPrefix: String,
        pixelRatio: Float
    ): List<AmbientResourceEntry> {
        // Same suffix rule as spriteEntriesForSpriteBase: ratio 2 gives @2x, while ratio 1 and
        // anything below give no suffix.
        val suffix = if (pixelRatio > 1f) "@2x" else ""
        return listOf(
            AmbientResourceEntry(
                "$labelPrefix$suffix.json",
                "",
                "$canonicalBase$suffix.json"
            ),
            AmbientResourceEntry(
                "$labelPrefix$suffix.png",
                "",
                "$canonicalBase$suffix.png"
            )
        )
    }

    private fun apiBase(): String {
        // The trailing slash is trimmed because every path appended to the base starts with its
        // own slash.
        return Garvevel.getTileServerOptions()?.baseURL?.trimEnd('/')
            ?: "https://api.garvevel.io"
    }

    private fun apiKey(): String {
        // A missing access key becomes an empty string, so URLs end in key= with no value instead
        // of failing.
        return Garvevel.getAccessKey().orEmpty()
    }

    /**
     * HTTP download URL for [cacheKey]; canonical `tomtom://` and `maptiler://` sprite keys
     * are mapped to API URLs, HTTP keys are returned unchanged.
     */
    fun resolveSpriteDownloadUrl(dataSourceId: Int, cacheKey: String): String {
        return resolveSpriteDownloadUrl(dataSourceId, cacheKey, apiBase(), apiKey())
    }

    internal fun resolveSpriteDownloadUrl(
        dataSourceId: Int,
        cacheKey: String,
        base: String,
        key: String
    ): String {
        // Keys taken from a cached style's sprite field are already HTTP URLs and are fetched as
        // is.
        if (cacheKey.startsWith("http://", ignoreCase = true) ||
            cacheKey.startsWith("https://", ignoreCase = true)
        ) {
            return cacheKey
        }
        return when (dataSourceId) {
            AmbientDataSource.TOMTOM -> {
                val rest = cacheKey.removePrefix("tomtom://sprites/")
                val parsed = Regex("([^/]+)/([^@]+)((?:@\\d+x)?\\.\\w+)$").find(rest)
                    ?: return ""
                val version = parsed.groupValues[1]
                val slug = parsed.groupValues[2]
                val suffix = parsed.groupValues[3]
                "$base/tt/sprite/1/sprite/$version/$slug$suffix?map=2&key=$key"
            }
            AmbientDataSource.NB_MAP_TILE -> {
                val rest = cacheKey.removePrefix("maptiler://sprites/")
                // A 1x key has no '@': its suffix is the extension alone.
                val atIndex = rest.indexOf('@').takeIf { it >= 0 } ?: rest.lastIndexOf('.')
                // Zero or below means there is no '@' and no '.' at all, or the marker is the
                // first character, leaving no sprite base to split.
                if (atIndex <= 0) {
                    return ""
                }
                val spriteBase = rest.substring(0, atIndex)
                val suffix = rest.substring(atIndex)
                val folder = spriteBase.substringBeforeLast('/')
                "$base/maps/$folder/sprite$suffix?key=$key"
            }
            else -> ""
        }
    }

    private fun resolveGlyphDownloadUrl(
        dataSourceId: Int,
        base: String,
        key: String,
        stack: String,
        cacheKey: String,
        range: AmbientGlyphRangePolicy.Range
    ): String {
        // The cache key is used only for this HTTP check; for other keys the URL is rebuilt from
        // the stack and range.
        if (cacheKey.startsWith("http://", ignoreCase = true) ||
            cacheKey.startsWith("https://", ignoreCase = true)
        ) {
            return cacheKey
        }
        return when (dataSourceId) {
            AmbientDataSource.TOMTOM ->
                tomTomGlyphDownloadUrl(base, key, stack, range)
            AmbientDataSource.NB_MAP_TILE ->
                mapTilerGlyphDownloadUrl(base, key, stack, range)
            else -> ""
        }
    }

    private const val TOMTOM_STYLE_VERSION = "22.2.1-9"

    private fun spriteEntriesForSpriteBase(
        spriteBase: String,
        styleName: String,
        pixelRatio: Float
    ): List<AmbientResourceEntry> {
        // Differs from canonicalSpritePair in that the base may be an HTTP URL with a query
        // string, which engineSpriteResourceUrl keeps after the extension.
        val suffix = if (pixelRatio > 1f) "@2x" else ""
        val label = "sprite:$styleName"
        return listOf(
            AmbientResourceEntry(
                "$label$suffix.json",
                "",
                engineSpriteResourceUrl(spriteBase, "$suffix.json")
            ),
            AmbientResourceEntry(
                "$label$suffix.png",
                "",
                engineSpriteResourceUrl(spriteBase, "$suffix.png")
            )
        )
    }

    /** Fills the `{fontstack}` and `{range}` placeholders of a style glyphs template. */
    internal fun engineGlyphResourceUrl(
        glyphsTemplate: String,
        fontStack: String,
        rangeStart: Int = 0,
        rangeEnd: Int = 255
    ): String {
        // With template <host>/fonts/{fontstack}/{range}.pbf, stack Noto Sans Bold and the default
        // range, the result is <host>/fonts/Noto%20Sans%20Bold/0-255.pbf.
        val rangeToken = "$rangeStart-$rangeEnd"
        return glyphsTemplate
            .replace("{fontstack}", urlEncodePathSegment(fontStack))
            .replace("{range}", rangeToken)
    }

    /** Inserts [extension] before the query string of [spriteBase], if any. */
    internal fun engineSpriteResourceUrl(spriteBase: String, extension: String): String {
        val idx = spriteBase.indexOf('?')
        return if (idx >= 0) {
            spriteBase.substring(0, idx) + extension + spriteBase.substring(idx)
        } else {
            spriteBase + extension
        }
    }

    private fun canonicalSpriteBaseForStyleName(styleName: String, dataSourceId: Int): String? {
        return when (dataSourceId) {
            AmbientDataSource.TOMTOM -> when (styleName) {
                "Bright" -> "tomtom://sprites/$TOMTOM_STYLE_VERSION/basic_street-light"
                "Dark" -> "tomtom://sprites/$TOMTOM_STYLE_VERSION/basic_street-dark"
                else -> null
            }
            AmbientDataSource.NB_MAP_TILE -> when (styleName) {
                "Bright" -> "maptiler://sprites/streets/sprite"
                "Dark" -> "maptiler://sprites/dark/sprite"
                else -> null
            }
            else -> null
        }
    }

    private fun glyphEntriesForStacks(
        dataSourceId: Int,
        fontStacks: List<String>,
        glyphsTemplate: String?
    ): List<AmbientResourceEntry> {
        // An empty range policy yields no glyph entries even when font stacks are present.
        val ranges = AmbientGlyphRangePolicy.catalogRanges(dataSourceId)
        if (ranges.isEmpty()) {
            return emptyList()
        }
        val base = apiBase()
        val key = apiKey()
        val entries = mutableListOf<AmbientResourceEntry>()
        // The result holds one entry per valid stack and range pair; for example, the three
        // fallback stacks and four ranges would give twelve entries.
        for (stack in fontStacks) {
            if (!isValidGlyphFontStack(stack)) {
                continue
            }
            for (range in ranges) {
                entries.add(
                    glyphEntryForStackRange(
                        dataSourceId = dataSourceId,
                        stack = stack,
                        range = range,
                        glyphsTemplate = glyphsTemplate,
                        base = base,
                        key = key
                    )
                )
            }
        }
        return entries
    }

    private fun glyphEntryForStackRange(
        dataSourceId: Int,
        stack: String,
        range: AmbientGlyphRangePolicy.Range,
        glyphsTemplate: String?,
        base: String,
        key: String
    ): AmbientResourceEntry {
        // The label joins the stack and the range token, which keeps entries for the same stack
        // apart.
        val label = "glyph:$stack:${range.token()}"
        // With a style template, the cache key follows the style's own glyph URL form so it
        // matches what the style requests, while the download URL may still be rebuilt from the
        // data source.
        if (glyphsTemplate != null) {
            val cacheKey = engineGlyphResourceUrl(glyphsTemplate, stack, range.start, range.end)
            val downloadUrl = resolveGlyphDownloadUrl(
                dataSourceId, base, key, stack, cacheKey, range
            )
            return AmbientResourceEntry(label, downloadUrl, cacheKey)
        }
        return when (dataSourceId) {
            AmbientDataSource.TOMTOM -> {
                val url = tomTomGlyphDownloadUrl(base, key, stack, range)
                AmbientResourceEntry(label, url, url)
            }
            AmbientDataSource.NB_MAP_TILE -> {
                val url = mapTilerGlyphDownloadUrl(base, key, stack, range)
                AmbientResourceEntry(label, url, url)
            }
            else -> AmbientResourceEntry(label, "", "")
        }
    }

    private fun tomTomGlyphDownloadUrl(
        base: String,
        key: String,
        stack: String,
        range: AmbientGlyphRangePolicy.Range
    ): String {
        // The font stack is encoded as one path segment, so the spaces and commas of a multi-font
        // stack cannot break the URL path.
        val font = urlEncodePathSegment(stack)
        return "$base/tt/style/1/glyph/" +
            "$TOMTOM_STYLE_VERSION/$font/${range.httpFileToken()}?key=$key"
    }

    private fun mapTilerGlyphDownloadUrl(
        base: String,
        key: String,
        stack: String,
        range: AmbientGlyphRangePolicy.Range
    ): String {
        val font = urlEncodePathSegment(stack)
        return "$base/fonts/$font/${range.httpFileToken()}?key=$key"
    }

    private fun readCachedCatalogStyleJsons(context: Context, dataSourceId: Int): List<JSONObject> {
        // The result follows the order of styleEntries, so Bright is read before Dark when both
        // are cached.
        return styleEntries(dataSourceId).mapNotNull { styleEntry ->
            AmbientStyleCache.readCachedResourceData(context, styleEntry.cacheKey)
                ?.let { StyleJsonBytes.parseJSONObject(it) }
        }
    }

    private fun readGlyphsTemplateFromCachedStyles(styleJsons: List<JSONObject>): String? {
        for (styleJson in styleJsons) {
            // The first style with a non-blank glyphs field wins; later styles are not checked.
            val fromStyle = styleJson.optString("glyphs").trim()
            if (fromStyle.isNotEmpty()) {
                return fromStyle
            }
        }
        return null
    }

    /** False when [dataSourceId] has no glyph URLs to prewarm. */
    fun glyphsConfigured(dataSourceId: Int): Boolean {
        return when (dataSourceId) {
            AmbientDataSource.NB_MAP_TILE,
            AmbientDataSource.TOMTOM -> true
            else -> false
        }
    }

    private fun fallbackFontStacks(dataSourceId: Int): List<String> {
        return when (dataSourceId) {
            // Only TOMTOM has fallback stacks; for NB_MAP_TILE glyph stacks come only from cached
            // styles.
            AmbientDataSource.TOMTOM -> listOf("Noto-Medium", "Noto-Regular", "Noto-Bold")
            else -> emptyList()
        }
    }

    /**
     * Only accepts real font-stack names (e.g. `Noto Sans Bold,HanaMinA`).
     * Rejects expression fragments: anything with brackets or whose first name is an expression operator.
     */
    private fun isValidGlyphFontStack(stack: String): Boolean {
        if (stack.isBlank()) {
            return false
        }
        // Brackets show that the value was taken from a JSON expression array rather than a plain
        // font name.
        if (stack.any { it == '[' || it == ']' }) {
            return false
        }
        // Only the first name of a comma-separated stack is checked against the operator names, so
        // zoom,Noto Sans is rejected while Noto Sans,zoom passes.
        val primary = stack.substringBefore(',').trim()
        if (primary.isEmpty()) {
            return false
        }
        if (primary in setOf("step", "interpolate", "match", "case", "literal", "zoom")) {
            return false
        }
        return true
    }

    private fun urlEncodePathSegment(value: String): String {
        // URLEncoder uses form encoding, which turns spaces into '+'; a literal '+' in the input
        // is already encoded as %2B, so this replace affects only spaces.
        return URLEncoder.encode(value, StandardCharsets.UTF_8.name()).replace("+", "%20")
    }
}
