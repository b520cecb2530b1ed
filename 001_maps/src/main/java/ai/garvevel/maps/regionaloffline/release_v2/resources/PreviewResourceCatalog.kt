/*
 * Builds lists of map resources to prefetch and cache: style JSON, glyph ranges, sprite sheets and
 * TileJSON sources. Each resource is a label, an HTTP download URL and the engine's cache key.
 * Only TileServerDataSource.TOMTOM and NB_MAP_TILE have styles, so for other ids the style-driven
 * lists are empty. Glyph, sprite and TileJSON lists read the styles back from PreviewResourceStore
 * and fall back to fixed font stacks or canonical sprite bases when nothing is cached, so they
 * reflect real style contents only after the styles are stored. Sprite entries leave the download
 * URL empty, and resolveSpriteDownloadUrl can derive it from the cache key.
 */
package ai.garvevel.maps.regionaloffline.release_v2.resources

import ai.garvevel.maps.Garvevel
import ai.garvevel.maps.core.Style
import ai.garvevel.maps.regionaloffline.release_v2.internal.TileServerDataSource
import ai.garvevel.maps.regionaloffline.release_v2.preview.store.PreviewResourceStore
import android.content.Context
import org.json.JSONObject
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

object PreviewResourceCatalog {
    /**
     * Shared by the style, glyph and sprite URLs and the canonical sprite cache keys, so changing
     * it also changes the keys under which cached sprites are found.
     */
    private const val TOMTOM_STYLE_VERSION = "22.2.1-9"

    /**
     * One prefetchable resource; its label starts with "style:", "glyph:", "sprite:" or
     * "tileJson:" depending on the builder, and sprite entries leave downloadUrl empty.
     */
    data class PreviewResourceEntry(
        val label: String,
        /** HTTP 下载地址（预取） */
        val downloadUrl: String,
        /** 引擎缓存 key */
        val cacheKey: String,
    )

    /**
     * Screen density clamped to at least 1, so a 0.75 screen counts as 1.0; the sprite builders
     * only check whether the value exceeds 1.
     */
    fun displayPixelRatio(context: Context): Float {
        return context.resources.displayMetrics.density.coerceAtLeast(1.0f)
    }

    /**
     * Two fixed styles, Bright and Dark, per supported source; the cache key is what
     * Style.getPredefinedStyle returns for the same name. Base and key are read on each call, so
     * option changes show up in later calls.
     */
    fun styleEntries(dataSourceId: Int): List<PreviewResourceEntry> {
        val base = apiBase()
        val key = apiKey()
        return when (dataSourceId) {
            TileServerDataSource.TOMTOM -> listOf(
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
            TileServerDataSource.NB_MAP_TILE -> listOf(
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
            else -> listOf()
        }
    }

    /**
     * Uses only the fallback stacks and no glyphs template, so for NB_MAP_TILE it is always empty
     * and for TOMTOM each cache key equals its download URL.
     */
    fun glyphEntries(dataSourceId: Int): List<PreviewResourceEntry> {
        return glyphEntriesForStacks(dataSourceId, fallbackFontStacks(dataSourceId), glyphsTemplate = null)
    }

    /**
     * 展示用 glyph：全量 candidate 减去当前 catalog 的排除键。
     */
    fun glyphPrefetchEntries(context: Context, dataSourceId: Int): List<PreviewResourceEntry> {
        // Exclusions are per data source and matched against cache keys, so they must use the same
        // key form as the candidates (template-based or built URL).
        val excluded = PreviewGlyphPrefetchExclusions.readExcludedCacheKeys(context, dataSourceId)
        return glyphCandidateEntries(context, dataSourceId).filter { it.cacheKey !in excluded }
    }

    /**
     * 全量 glyph 候选（已缓存 style 的 fontstack，缺失时用回退 stack，与 catalog range 组合），不做排除过滤。
     */
    fun glyphCandidateEntries(context: Context, dataSourceId: Int): List<PreviewResourceEntry> {
        // Only styles that are stored and parse count; a missing or unparseable style is skipped
        // silently.
        val cachedStyles = readCachedCatalogStyleJsons(context, dataSourceId)
        // Fallback stacks apply only when no style is cached at all; cached styles that declare no
        // usable stacks lead to the empty return below.
        val fontStacks = if (cachedStyles.isNotEmpty()) {
            StyleFontStackCollector.collectFromStyles(cachedStyles)
        } else {
            fallbackFontStacks(dataSourceId)
        }
        if (fontStacks.isEmpty()) {
            return listOf()
        }
        // Null when no style is cached or none has a "glyphs" field, in which case entries are
        // keyed by their built download URLs.
        val glyphsTemplate = readGlyphsTemplateFromCachedStyles(cachedStyles)
        return glyphEntriesForStacks(dataSourceId, fontStacks, glyphsTemplate)
    }

    /**
     * 按样式名生成固定的 canonical sprite key（pixelRatio > 1 时带 @2x 后缀）。
     */
    fun spriteEntriesForStyleName(
        styleName: String,
        dataSourceId: Int,
        pixelRatio: Float,
    ): List<PreviewResourceEntry> {
        return when (dataSourceId) {
            TileServerDataSource.TOMTOM -> {
                // An unknown style name returns an empty list from the whole function.
                val slug = when (styleName) {
                    "Bright" -> "basic_street-light"
                    "Dark" -> "basic_street-dark"
                    else -> return listOf()
                }
                val canonical = "tomtom://sprites/$TOMTOM_STYLE_VERSION/$slug"
                canonicalSpritePair(canonical, "sprite:$styleName", pixelRatio)
            }
            TileServerDataSource.NB_MAP_TILE -> {
                val canonicalBase = when (styleName) {
                    "Bright" -> "maptiler://sprites/streets/sprite"
                    "Dark" -> "maptiler://sprites/dark/sprite"
                    else -> return listOf()
                }
                canonicalSpritePair(canonicalBase, "sprite:$styleName", pixelRatio)
            }
            else -> listOf()
        }
    }

    /**
     * One sprite pair per name in PreviewStyleCatalog.styleNames at the clamped density; names
     * without a mapping add nothing.
     */
    fun spriteEntriesForDataSource(context: Context, dataSourceId: Int): List<PreviewResourceEntry> {
        val pixelRatio = displayPixelRatio(context)
        return PreviewStyleCatalog.styleNames.flatMap { styleName ->
            spriteEntriesForStyleName(styleName, dataSourceId, pixelRatio)
        }
    }

    /**
     * 从已缓存 style JSON 的 sprite 字段（缺失时回退 canonical base）生成预取 entry（含 @2x 等 retina key），
     * 按 cacheKey 去重。
     */
    fun spritePrefetchEntries(
        context: Context,
        dataSourceId: Int,
        pixelRatio: Float = displayPixelRatio(context),
    ): List<PreviewResourceEntry> {
        val entries = mutableListOf<PreviewResourceEntry>()
        for (styleEntry in styleEntries(dataSourceId)) {
            // Strips the prefix added by styleEntry so labels and canonical lookups use the bare
            // name, such as "Bright".
            val styleName = styleEntry.label.removePrefix("style:")
            val styleJson = PreviewResourceStore.readCachedResourceData(context, styleEntry.cacheKey, dataSourceId)
                ?.let { StyleJsonBytes.parseJSONObject(it) }
            // An uncached style makes the safe-call chain null and isNullOrBlank true, so the
            // canonical base is used; a blank "sprite" (optString gives "" when absent) falls back
            // the same way. A style is skipped only when neither a sprite field nor a canonical
            // base exists.
            val spriteBase = when {
                !styleJson?.optString("sprite").isNullOrBlank() ->
                    styleJson!!.optString("sprite").trim()
                else -> canonicalSpriteBaseForStyleName(styleName, dataSourceId)
            } ?: continue
            entries += spriteEntriesForSpriteBase(spriteBase, styleName, pixelRatio)
        }
        // Styles sharing a sprite base would give duplicate keys; the first style's labels are
        // kept.
        return entries.distinctBy { it.cacheKey }
    }

    /**
     * sprite 探测用 entry，按设备像素比生成。
     */
    fun spriteProbeEntries(context: Context, dataSourceId: Int): List<PreviewResourceEntry> {
        // Same list as the prefetch entries, always at the density from displayPixelRatio.
        return spritePrefetchEntries(context, dataSourceId)
    }

    /**
     * MapTiler 已缓存 style.json 中的 TileJSON 源，按 URL 去重。
     */
    fun tileJsonPrefetchEntries(context: Context, dataSourceId: Int): List<PreviewResourceEntry> {
        // Only NB_MAP_TILE styles are scanned for TileJSON sources.
        if (dataSourceId != TileServerDataSource.NB_MAP_TILE) {
            return listOf()
        }
        val seen = linkedSetOf<String>()
        val entries = mutableListOf<PreviewResourceEntry>()
        for (styleEntry in styleEntries(dataSourceId)) {
            val styleName = styleEntry.label.removePrefix("style:")
            // Styles not yet cached or not parseable are skipped, so the result grows as styles
            // are downloaded.
            val styleJson = PreviewResourceStore.readCachedResourceData(context, styleEntry.cacheKey, dataSourceId)
                ?.let { StyleJsonBytes.parseJSONObject(it) }
                ?: continue
            for (source in StyleTileJsonCollector.collectFromStyle(styleJson)) {
                // The URL doubles as cache key; a source shared by Bright and Dark is kept once,
                // labelled with the first style that listed it.
                if (seen.add(source.url)) {
                    entries += PreviewResourceEntry(
                        label = "tileJson:$styleName:${source.sourceId}",
                        downloadUrl = source.url,
                        cacheKey = source.url,
                    )
                }
            }
        }
        return entries
    }

    fun spriteEntriesFromStyleJson(
        styleJson: JSONObject,
        styleName: String,
        dataSourceId: Int,
        pixelRatio: Float,
    ): List<PreviewResourceEntry> {
        // optString yields "" when "sprite" is missing, so such a style contributes no entries.
        val spriteBase = styleJson.optString("sprite").trim()
        if (spriteBase.isEmpty()) {
            return listOf()
        }
        return spriteEntriesForSpriteBase(spriteBase, styleName, pixelRatio)
    }

    fun allPrefetchEntries(dataSourceId: Int): List<PreviewResourceEntry> {
        // Styles first, then fallback-stack glyphs; for NB_MAP_TILE this is only the two style
        // entries.
        return styleEntries(dataSourceId) + glyphEntries(dataSourceId)
    }

    /**
     * 从已下载的 style JSON 列表收集 sprite 资源 entry。
     * 每个 [JSONObject] 对应一个默认 style，style.json 里通常已带 sprite base（含 retina 后缀 key）。
     *
     * @param styleJsons 下载后的 style 原始 JSON，顺序与 [PreviewStyleCatalog.styleNames] 一致可读性更好
     * @param dataSourceId 数据源 id
     * @param pixelRatio 设备密度，用于补全 retina sprite key
     */
    fun collectSpriteEntries(
        styleJsons: Iterable<JSONObject>,
        dataSourceId: Int,
        pixelRatio: Float,
        styleNames: Iterable<String> = PreviewStyleCatalog.styleNames,
    ): List<PreviewResourceEntry> {
        val seen = linkedSetOf<String>()
        val entries = mutableListOf<PreviewResourceEntry>()
        // Names are matched to JSONs by position; a JSON beyond the last name is labelled
        // "style<index>", e.g. the third JSON with two names becomes "style2".
        styleJsons.forEachIndexed { index, styleJson ->
            val styleName = styleNames.elementAtOrNull(index) ?: "style$index"
            for (entry in spriteEntriesFromStyleJson(styleJson, styleName, dataSourceId, pixelRatio)) {
                // Keeps the first entry per cache key, in input order.
                if (seen.add(entry.cacheKey)) {
                    entries += entry
                }
            }
        }
        return entries
    }

    private fun styleEntry(label: String, downloadUrl: String, cacheKey: String) =
        PreviewResourceEntry("style:$label", downloadUrl, cacheKey)

    private fun canonicalSpritePair(
        canonicalBase: String,
        labelPrefix: String,
        pixelRatio: Float,
    ): List<PreviewResourceEntry> {
        // Any ratio above 1, including 3.0, maps to the single "@2x" variant; exactly 1.0 gives
        // plain ".json" and ".png" keys.
        val suffix = if (pixelRatio > 1.0f) "@2x" else ""
        return listOf(
            PreviewResourceEntry("$labelPrefix$suffix.json", "", "$canonicalBase$suffix.json"),
            PreviewResourceEntry("$labelPrefix$suffix.png", "", "$canonicalBase$suffix.png"),
        )
    }

    private fun apiBase(): String {
        // Trailing slashes are trimmed so the "$base/..." paths built here never get a double
        // slash; a built-in default host is used when no options or base URL are set.
        return Garvevel.getTileServerOptions()
            ?.baseURL
            ?.trimEnd('/')
            ?: "https://api.garvevel.io"
    }

    private fun apiKey(): String {
        // A missing access key becomes "", so URLs still build and end in "key=".
        return Garvevel.getAccessKey().orEmpty()
    }

    /** 引擎缓存 key 转预取 HTTP URL（如 `tomtom://sprites/<ver>/<sprite>@2x.png`）。 */
    fun resolveSpriteDownloadUrl(dataSourceId: Int, cacheKey: String): String {
        // Reads base and key at call time and delegates to the internal overload, which takes them
        // as parameters instead of reading global state.
        return resolveSpriteDownloadUrl(
            dataSourceId = dataSourceId,
            cacheKey = cacheKey,
            base = apiBase(),
            key = apiKey(),
        )
    }

    /**
     * 纯函数：把 cacheKey 转成可下载的 HTTP URL；已是 HTTP(S) 的 key 原样返回，无法解析时返回空串。
     */
    internal fun resolveSpriteDownloadUrl(
        dataSourceId: Int,
        cacheKey: String,
        base: String,
        key: String,
    ): String {
        // Keys taken from a style's own sprite field may already be HTTP URLs and are downloaded
        // as they are; the scheme check ignores case.
        if (cacheKey.startsWith("http://", ignoreCase = true) || cacheKey.startsWith("https://", ignoreCase = true)) {
            return cacheKey
        }
        return when (dataSourceId) {
            TileServerDataSource.TOMTOM -> {
                val body = cacheKey.removePrefix("tomtom://sprites/")
                // body: "<version>/<sprite><scaleSuffix>", scaleSuffix 形如 @2x.png / @2x.json / .png
                val match = Regex("""([^/]+)/([^@]+)((?:@\d+x)?\.\w+)$""").find(body) ?: return ""
                val (version, sprite, scaleExt) = match.destructured
                "$base/tt/sprite/1/sprite/$version/$sprite$scaleExt?map=2&key=$key"
            }
            TileServerDataSource.NB_MAP_TILE -> {
                val pathWithScale = cacheKey.removePrefix("maptiler://sprites/")
                // A 1x key has no '@': its suffix is the extension alone. A key starting with its
                // suffix has no folder to map and yields an empty string.
                val atIndex = pathWithScale.indexOf('@').takeIf { it >= 0 } ?: pathWithScale.lastIndexOf('.')
                if (atIndex <= 0) {
                    return ""
                }
                val folder = pathWithScale.substring(0, atIndex)
                val scaleExt = pathWithScale.substring(atIndex)
                val style = folder.substringBeforeLast('/')
                "$base/maps/$style/sprite$scaleExt?key=$key"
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
        range: PreviewGlyphRangePolicy.Range,
    ): String {
        // Template-derived keys that are already HTTP URLs are used directly; otherwise the raw
        // stack goes to the per-source builders, which encode it.
        if (cacheKey.startsWith("http://", ignoreCase = true) || cacheKey.startsWith("https://", ignoreCase = true)) {
            return cacheKey
        }
        return when (dataSourceId) {
            TileServerDataSource.TOMTOM ->
                tomTomGlyphDownloadUrl(base, key, stack, range)
            TileServerDataSource.NB_MAP_TILE ->
                mapTilerGlyphDownloadUrl(base, key, stack, range)
            else -> ""
        }
    }

    private fun spriteEntriesForSpriteBase(
        spriteBase: String,
        styleName: String,
        pixelRatio: Float,
    ): List<PreviewResourceEntry> {
        // Same suffix rule as canonicalSpritePair, but keys come from the style's own sprite base
        // via engineSpriteResourceUrl, so any query string stays at the end.
        val suffix = if (pixelRatio > 1.0f) "@2x" else ""
        return listOf(
            PreviewResourceEntry(
                "sprite:$styleName$suffix.json",
                "",
                engineSpriteResourceUrl(spriteBase, "$suffix.json"),
            ),
            PreviewResourceEntry(
                "sprite:$styleName$suffix.png",
                "",
                engineSpriteResourceUrl(spriteBase, "$suffix.png"),
            ),
        )
    }

    /**
     * 由 glyphs 模板生成 glyph key：`{fontstack}` 替换为 URL 编码后的 stack，
     * `{range}` 替换为 `start-end`（如 `0-255`）。
     */
    internal fun engineGlyphResourceUrl(
        glyphsTemplate: String,
        fontStack: String,
        rangeStart: Int = 0,
        rangeEnd: Int = 255,
    ): String {
        // For example template ".../{fontstack}/{range}.pbf" with stack "Noto Bold" and 0 to 255
        // becomes ".../Noto%20Bold/0-255.pbf"; a template lacking a placeholder just skips that
        // substitution.
        val rangeToken = "$rangeStart-$rangeEnd"
        return glyphsTemplate
            .replace("{fontstack}", urlEncodePathSegment(fontStack))
            .replace("{range}", rangeToken)
    }

    /**
     * sprite key：在 sprite base 的 query 之前追加后缀（retina 等），不改写 query。
     */
    internal fun engineSpriteResourceUrl(spriteBase: String, extension: String): String {
        val queryAt = spriteBase.indexOf('?')
        return if (queryAt >= 0) {
            spriteBase.substring(0, queryAt) + extension + spriteBase.substring(queryAt)
        } else {
            spriteBase + extension
        }
    }

    /**
     * Same mapping as spriteEntriesForStyleName but returns the bare base so spritePrefetchEntries
     * can add its own suffix; null makes the caller skip the style.
     */
    private fun canonicalSpriteBaseForStyleName(styleName: String, dataSourceId: Int): String? {
        return when (dataSourceId) {
            TileServerDataSource.TOMTOM -> when (styleName) {
                "Bright" -> "tomtom://sprites/$TOMTOM_STYLE_VERSION/basic_street-light"
                "Dark" -> "tomtom://sprites/$TOMTOM_STYLE_VERSION/basic_street-dark"
                else -> null
            }
            TileServerDataSource.NB_MAP_TILE -> when (styleName) {
                "Bright" -> "maptiler://sprites/streets/sprite"
                "Dark" -> "maptiler://sprites/dark/sprite"
                else -> null
            }
            else -> null
        }
    }

    private fun urlEncodePathSegment(value: String): String {
        // URLEncoder uses form encoding and turns spaces into '+', which is replaced with %20 for
        // a path segment; commas in a multi-font stack become %2C.
        return URLEncoder.encode(value, StandardCharsets.UTF_8.name()).replace("+", "%20")
    }

    private fun fallbackFontStacks(dataSourceId: Int): List<String> {
        return if (dataSourceId == TileServerDataSource.TOMTOM) {
            // Only TOMTOM has fallback stacks, so NB_MAP_TILE glyphs appear only once a cached
            // style supplies font stacks.
            listOf("Noto-Medium", "Noto-Regular", "Noto-Bold")
        } else {
            listOf()
        }
    }

    /**
     * 为每个有效 fontstack 与 catalog range 的组合生成 glyph entry（range 见 [PreviewGlyphRangePolicy]）。
     */
    private fun glyphEntriesForStacks(
        dataSourceId: Int,
        fontStacks: List<String>,
        glyphsTemplate: String?,
    ): List<PreviewResourceEntry> {
        // Ranges come from PreviewGlyphRangePolicy per source; with none, no glyph entries are
        // made.
        val ranges = PreviewGlyphRangePolicy.catalogRanges(dataSourceId)
        if (ranges.isEmpty()) {
            return listOf()
        }
        val base = apiBase()
        val key = apiKey()
        // Ordered stack by stack over all ranges; 3 valid stacks and 2 ranges give 6 entries.
        return fontStacks
            .filter { isValidGlyphFontStack(it) }
            .flatMap { stack ->
                ranges.map { range ->
                    glyphEntryForStackRange(dataSourceId, stack, range, glyphsTemplate, base, key)
                }
            }
    }

    private fun glyphEntryForStackRange(
        dataSourceId: Int,
        stack: String,
        range: PreviewGlyphRangePolicy.Range,
        glyphsTemplate: String?,
        base: String,
        key: String,
    ): PreviewResourceEntry {
        val label = "glyph:$stack:${range.token()}"
        // With a template the cache key is the template expanded for this stack and range, and the
        // download URL is that key when already HTTP, else the source's built URL.
        if (glyphsTemplate != null) {
            val cacheKey = engineGlyphResourceUrl(glyphsTemplate, stack, range.start, range.end)
            val downloadUrl = resolveGlyphDownloadUrl(
                dataSourceId = dataSourceId,
                base = base,
                key = key,
                stack = stack,
                cacheKey = cacheKey,
                range = range,
            )
            return PreviewResourceEntry(label, downloadUrl, cacheKey)
        }
        // Without a template the built URL serves as both download URL and cache key; unknown
        // sources get an entry with empty URLs.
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

    private fun tomTomGlyphDownloadUrl(
        base: String,
        key: String,
        stack: String,
        range: PreviewGlyphRangePolicy.Range,
    ): String {
        val encodedStack = urlEncodePathSegment(stack)
        return "$base/tt/style/1/glyph/$TOMTOM_STYLE_VERSION/$encodedStack/${range.httpFileToken()}?key=$key"
    }

    private fun mapTilerGlyphDownloadUrl(
        base: String,
        key: String,
        stack: String,
        range: PreviewGlyphRangePolicy.Range,
    ): String {
        val encodedStack = urlEncodePathSegment(stack)
        return "$base/fonts/$encodedStack/${range.httpFileToken()}?key=$key"
    }

    private fun readCachedCatalogStyleJsons(context: Context, dataSourceId: Int): List<JSONObject> {
        // Reads cached bytes per catalog style in style order; only those that parse are kept, so
        // the list may be shorter than styleEntries.
        return buildList {
            for (styleEntry in styleEntries(dataSourceId)) {
                PreviewResourceStore.readCachedResourceData(context, styleEntry.cacheKey, dataSourceId)
                    ?.let { StyleJsonBytes.parseJSONObject(it) }
                    ?.let { add(it) }
            }
        }
    }

    private fun readGlyphsTemplateFromCachedStyles(cachedStyles: List<JSONObject>): String? {
        // Takes the first cached style with a non-blank "glyphs" field, Bright before Dark; later
        // styles' templates are ignored.
        return cachedStyles.firstNotNullOfOrNull { styleJson ->
            styleJson.optString("glyphs").trim().takeIf { it.isNotEmpty() }
        }
    }

    /** TomTom 与 MapTiler 数据源已配置 glyph。 */
    fun glyphsConfigured(dataSourceId: Int): Boolean {
        // True for exactly the two ids for which glyph URLs are built here.
        return dataSourceId == TileServerDataSource.TOMTOM ||
            dataSourceId == TileServerDataSource.NB_MAP_TILE
    }

    /** 过滤表达式残留的 fontstack（含方括号，或首项为 step/match 等表达式关键字）。 */
    private fun isValidGlyphFontStack(stack: String): Boolean {
        if (stack.isBlank()) {
            return false
        }
        if (stack.any { it == '[' || it == ']' }) {
            return false
        }
        // Only the first comma-separated name is checked, case-sensitively: "step, ..." is
        // rejected while "Noto-Medium" passes.
        val head = stack.substringBefore(',').trim()
        return head.isNotEmpty() && head !in setOf(
            "step",
            "interpolate",
            "match",
            "case",
            "literal",
            "zoom",
        )
    }

}
