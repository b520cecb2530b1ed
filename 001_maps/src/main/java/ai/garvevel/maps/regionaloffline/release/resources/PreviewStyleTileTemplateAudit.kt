/*
 * Writes diagnostic log lines that compare the tile URL templates declared in a map style with the
 * url_template values stored in regional SQLite tile databases. The single entry point, logAudit,
 * first resolves the style JSON, preferring the runtime string and falling back to the style
 * cache. It then logs the style's sprite, glyph, font-stack, source and layer-zoom details,
 * followed by a row and zoom summary of each database. Last, it grades every style template as an
 * exact, loose or failed match against the templates found in the databases. Read failures are
 * logged or swallowed rather than thrown, so an audit never interrupts the caller.
 */
package ai.garvevel.maps.regionaloffline.release.resources

import ai.garvevel.maps.offline.OfflineAmbientAuditLog
import ai.garvevel.maps.regionaloffline.release.internal.TileServerDataSource
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.io.File
import kotlin.comparisons.compareValues
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * Diagnostics: compares the style's vector tile templates with the templates stored in regional tile DBs.
 * All log lines are prefixed with "styleTileAudit".
 */
internal object PreviewStyleTileTemplateAudit {

    /**
     * Source ids ranked ahead of all others when templates are collected. For example, a style
     * with sources "b", "maptiler" and "a" is walked in the order maptiler, a, b.
     */
    private val vectorSourceIds = listOf("vectorTiles", "tomtom", "openmaptiles", "nbmap", "maptiler")

    /**
     * Runs the whole audit in a fixed order: START, style metadata, style templates, database
     * summaries, comparison, END, then the readiness summary. If tileDbPaths is empty it returns
     * before END, so neither the END line nor the readiness summary is logged.
     */
    fun logAudit(
        context: Context,
        dataSourceId: Int,
        styleName: String,
        tileDbPaths: List<String>,
        reason: String,
        runtimeStyleJson: String? = null,
    ) {
        val app = context.applicationContext
        val styleUri = PreviewStyleCatalog.uriForName(styleName)
        // A runtime JSON string that fails to parse is treated the same as an absent one, and the
        // cached style is used instead.
        val styleJson = runtimeStyleJson
            ?.let {
                try {
                    JSONObject(it)
                } catch (_: Throwable) {
                    null
                }
            }
            ?: readCachedStyleJson(app, styleName, dataSourceId)

        OfflineAmbientAuditLog.i(
            "styleTileAudit START reason=%s ds=%d tileServer=%s style=%s uri=%s dbCount=%d runtimeJson=%s",
            reason,
            dataSourceId,
            TileServerDataSource.displayLabelForId(dataSourceId),
            styleName,
            styleUri,
            tileDbPaths.size,
            runtimeStyleJson != null,
        )

        // Without style JSON, the resource, source and zoom sections are skipped, and
        // styleTemplates below ends up empty.
        if (styleJson == null) {
            OfflineAmbientAuditLog.w(
                "styleTileAudit style JSON unavailable name=%s uri=%s (prefetch while online?)",
                styleName,
                styleUri,
            )
        } else {
            logStyleResources(app, styleName, dataSourceId, styleJson)
            logStyleSources(app, styleJson)
            logLayerMinZoomSummary(styleJson)
        }

        val styleTemplates = styleJson?.let { collectVectorTileTemplates(it) }.orEmpty()
        if (styleTemplates.isEmpty()) {
            OfflineAmbientAuditLog.w("styleTileAudit no vector tiles[] in style name=%s", styleName)
        } else {
            styleTemplates.forEach { entry ->
                val minS = entry.minZoom?.toString() ?: "n/a"
                val maxS = entry.maxZoom?.toString() ?: "n/a"
                OfflineAmbientAuditLog.i(
                    "styleTileAudit styleSource id=%s type=%s minzoom=%s maxzoom=%s template=%s",
                    entry.sourceId,
                    entry.type,
                    minS,
                    maxS,
                    sanitizeUrl(entry.template),
                )
            }
        }

        if (tileDbPaths.isEmpty()) {
            OfflineAmbientAuditLog.w("styleTileAudit no regional db paths")
            return
        }

        // The LinkedHashSet drops templates repeated across databases while keeping the order in
        // which they were first seen.
        val regionalTemplates = LinkedHashSet<String>()
        tileDbPaths.forEachIndexed { index, path ->
            logRegionalDbSummary(index, path, regionalTemplates)
        }

        // With no style templates there is nothing to grade, so the comparison is skipped even
        // when the databases hold templates.
        if (styleTemplates.isNotEmpty()) {
            compareTemplates(styleTemplates, regionalTemplates.toList())
        }

        OfflineAmbientAuditLog.i("styleTileAudit END reason=%s", reason)

        PreviewResourceDiagnostics.logReadinessSummary(
            context,
            dataSourceId,
            "styleTileAudit:$reason",
        )
    }

    /**
     * Looks up the catalog entry labelled "style:<styleName>" for this data source and parses its
     * cached bytes. It returns null when there is no such entry or nothing is cached.
     */
    private fun readCachedStyleJson(context: Context, styleName: String, dataSourceId: Int): JSONObject? {
        val entry = PreviewResourceCatalog.styleEntries(dataSourceId)
            .firstOrNull { it.label == "style:$styleName" }
            ?: return null
        val bytes = AmbientStyleCache.readCachedResourceData(context, entry.cacheKey) ?: return null
        return StyleJsonBytes.parseJSONObject(bytes)
    }

    private fun logStyleResources(
        context: Context,
        styleName: String,
        dataSourceId: Int,
        styleJson: JSONObject,
    ) {
        // Blank or absent sprite and glyphs values become null, which sanitizeUrl then logs as an
        // empty string.
        val sprite = styleJson.optString("sprite").trim().takeIf { it.isNotEmpty() }
        val glyphs = styleJson.optString("glyphs").trim().takeIf { it.isNotEmpty() }
        OfflineAmbientAuditLog.i(
            "styleTileAudit styleMeta name=%s sprite=%s glyphs=%s",
            styleName,
            sanitizeUrl(sprite),
            sanitizeUrl(glyphs),
        )

        val pixelRatio = PreviewResourceCatalog.displayPixelRatio(context)
        // Only prefetch entries whose label starts with "sprite:<styleName>" are probed, and they
        // are computed for the device's display pixel ratio.
        val spriteEntries = PreviewResourceCatalog.spritePrefetchEntries(
            context,
            dataSourceId,
            pixelRatio,
        ).filter { it.label.startsWith("sprite:$styleName") }

        if (spriteEntries.isEmpty()) {
            OfflineAmbientAuditLog.w(
                "styleTileAudit spriteProbe: no prefetch entries style=%s ds=%d (style JSON cached?)",
                styleName,
                dataSourceId,
            )
        } else {
            var missing = 0
            spriteEntries.forEach { entry ->
                val cached = AmbientStyleCache.isResourceCached(context, entry.cacheKey)
                if (!cached) missing++
                OfflineAmbientAuditLog.i(
                    "styleTileAudit spriteProbe label=%s cached=%s key=%s",
                    entry.label,
                    cached,
                    entry.cacheKey,
                )
            }
            // spritesReady=true is logged only when every probed sprite entry is cached, which is
            // why cached and total both print the entry count.
            if (missing == 0) {
                OfflineAmbientAuditLog.i(
                    "styleTileAudit spriteProbe style=%s spritesReady=true cached=%d total=%d spriteBase=%s",
                    styleName,
                    spriteEntries.size,
                    spriteEntries.size,
                    sanitizeUrl(sprite),
                )
            } else {
                OfflineAmbientAuditLog.w(
                    "styleTileAudit spriteProbe style=%s spritesReady=false missing=%d total=%d spriteBase=%s",
                    styleName,
                    missing,
                    spriteEntries.size,
                    sanitizeUrl(sprite),
                )
            }
        }

        val fontStacks = StyleFontStackCollector.collectFromStyles(listOf(styleJson))
        if (fontStacks.isEmpty()) {
            OfflineAmbientAuditLog.w(
                "styleTileAudit fontStacks: none parsed from style=%s",
                styleName,
            )
        } else {
            OfflineAmbientAuditLog.i(
                "styleTileAudit fontStacks count=%d stacks=%s",
                fontStacks.size,
                fontStacks.joinToString("|"),
            )
        }

        // Glyph entries are looked up for the data source alone, without a style filter. A warning
        // is logged only when at least one of them is uncached.
        val glyphEntries = PreviewResourceCatalog.glyphPrefetchEntries(context, dataSourceId)
        var missingGlyphs = 0
        glyphEntries.forEach { entry ->
            val cached = AmbientStyleCache.isResourceCached(context, entry.cacheKey)
            if (!cached) missingGlyphs++
            OfflineAmbientAuditLog.i(
                "styleTileAudit glyph label=%s cached=%s key=%s",
                entry.label,
                cached,
                entry.cacheKey,
            )
        }
        if (missingGlyphs > 0) {
            OfflineAmbientAuditLog.w(
                "styleTileAudit glyphs missing=%d total=%d fromStyleStacks=%d ds=%d",
                missingGlyphs,
                glyphEntries.size,
                fontStacks.size,
                dataSourceId,
            )
        }
    }

    /**
     * Walks the sources in sorted key order. It logs TileJSON-backed sources along with their
     * cache state and warns about tile-type sources that have neither tiles[] nor url.
     */
    private fun logStyleSources(context: Context, styleJson: JSONObject) {
        val sources = styleJson.optJSONObject("sources")
        if (sources == null) {
            OfflineAmbientAuditLog.w("styleTileAudit style has no sources object")
            return
        }
        for (sourceId in sources.keys().asSequence().toList().sorted()) {
            val src = sources.optJSONObject(sourceId) ?: continue
            val type = src.optString("type", "?")
            val tiles = src.optJSONArray("tiles")
            val tileJsonUrl = src.optString("url").trim().takeIf { it.isNotEmpty() }
            if (tiles != null && tiles.length() > 0) {
                // Covered by the styleSource template lines.
                continue
            }
            if (tileJsonUrl != null) {
                // The cache probe uses the raw TileJSON url as its key, while the logged url is
                // masked.
                val cached = AmbientStyleCache.isResourceCached(context, tileJsonUrl)
                OfflineAmbientAuditLog.i(
                    "styleTileAudit source id=%s type=%s uses TileJSON url=%s cached=%s",
                    sourceId,
                    type,
                    sanitizeUrl(tileJsonUrl),
                    cached,
                )
                continue
            }
            if (type == "vector" || type == "raster" || type == "raster-dem") {
                OfflineAmbientAuditLog.w(
                    "styleTileAudit source id=%s type=%s has no tiles[] or url (ParseStyle may warn)",
                    sourceId,
                    type,
                )
            } else {
                OfflineAmbientAuditLog.d("styleTileAudit source id=%s type=%s (non-tile)", sourceId, type)
            }
        }
    }

    /**
     * Rounds each layer's minzoom and counts layers per zoom level. For example, minzooms 0, 14
     * and 14.6 produce "z0=1, z14=1, z15=1" with max=15.
     */
    private fun logLayerMinZoomSummary(styleJson: JSONObject) {
        val layers = styleJson.optJSONArray("layers") ?: return
        val histogram = LinkedHashMap<Int, Int>()
        // The maximum starts at 0, so it never reports a value below 0, even when every minzoom is
        // negative.
        var maxMinZoom = 0
        for (i in 0 until layers.length()) {
            val layer = layers.optJSONObject(i) ?: continue
            // Layers without a minzoom key are left out of the histogram entirely instead of being
            // counted as zoom 0.
            if (!layer.has("minzoom")) continue
            val minZ = layer.optDouble("minzoom").roundToInt()
            histogram[minZ] = (histogram[minZ] ?: 0) + 1
            if (minZ > maxMinZoom) maxMinZoom = minZ
        }
        if (histogram.isEmpty()) {
            OfflineAmbientAuditLog.d("styleTileAudit layerMinZoom: none set")
            return
        }
        val summary = histogram.entries
            .sortedBy { it.key }
            .joinToString(", ") { "z${it.key}=${it.value}" }
        OfflineAmbientAuditLog.i(
            "styleTileAudit layerMinZoom max=%d histogram=[%s]",
            maxMinZoom,
            summary,
        )
    }

    /**
     * A single tiles[] URL from one style source. The zoom bounds are null when the source does
     * not declare them.
     */
    private data class VectorTemplateEntry(
        val sourceId: String,
        val type: String,
        val template: String,
        val minZoom: Int?,
        val maxZoom: Int?,
    )

    /**
     * Returns one entry per non-blank tiles[] string, covering any source that has tiles, not only
     * those of type vector. Sources come in the vectorSourceIds order, followed by the remaining
     * ids sorted.
     */
    private fun collectVectorTileTemplates(styleJson: JSONObject): List<VectorTemplateEntry> {
        val sources = styleJson.optJSONObject("sources") ?: return emptyList()
        val result = mutableListOf<VectorTemplateEntry>()
        val present = vectorSourceIds.filter { sources.has(it) }
        val orderedIds = (present + sources.keys().asSequence().filterNot { it in vectorSourceIds }.sorted())
            .distinct()
        for (sourceId in orderedIds) {
            val src = sources.optJSONObject(sourceId) ?: continue
            // A source with no "type" key is recorded as "vector".
            val type = src.optString("type", "vector")
            val tiles = src.optJSONArray("tiles") ?: continue
            if (tiles.length() == 0) continue
            // The -1 default is used as a sentinel, so both a missing bound and a negative bound
            // become null.
            val minZ = src.optInt("minzoom", -1).takeIf { it >= 0 }
            val maxZ = src.optInt("maxzoom", -1).takeIf { it >= 0 }
            for (i in 0 until tiles.length()) {
                val template = tiles.optString(i).trim()
                if (template.isEmpty()) continue
                result.add(
                    VectorTemplateEntry(
                        sourceId = sourceId,
                        type = type,
                        template = template,
                        minZoom = minZ,
                        maxZoom = maxZ,
                    ),
                )
            }
        }
        return result
    }

    /**
     * Logs the row count and zoom range of one database file and adds its sanitized templates to
     * regionalTemplatesOut. Any exception raised while opening or reading is logged as a warning
     * with the path.
     */
    private fun logRegionalDbSummary(index: Int, absolutePath: String, regionalTemplatesOut: MutableSet<String>) {
        val file = File(absolutePath)
        if (!file.isFile) {
            OfflineAmbientAuditLog.w("styleTileAudit regionalDb[%d] missing path=%s", index, absolutePath)
            return
        }
        try {
            // The database is opened read-only. Because use is inline, the return inside it still
            // closes the database on the way out.
            SQLiteDatabase.openDatabase(absolutePath, null, SQLiteDatabase.OPEN_READONLY).use { db: SQLiteDatabase ->
                if (!dbHasTable(db, "tiles")) {
                    OfflineAmbientAuditLog.w(
                        "styleTileAudit regionalDb[%d] no tiles table path=%s",
                        index,
                        absolutePath,
                    )
                    return
                }
                val tileCount = queryLong(db, "SELECT COUNT(1) FROM tiles")
                // On an empty tiles table, MIN and MAX return SQL NULL, which queryLong maps to
                // null and the log prints as "n/a".
                val minZ = queryLong(db, "SELECT MIN(z) FROM tiles")
                val maxZ = queryLong(db, "SELECT MAX(z) FROM tiles")
                OfflineAmbientAuditLog.i(
                    "styleTileAudit regionalDb[%d] path=%s rows=%s zRange=%s..%s",
                    index,
                    absolutePath,
                    tileCount?.toString() ?: "n/a",
                    minZ?.toString() ?: "n/a",
                    maxZ?.toString() ?: "n/a",
                )
                readTemplateSummary(db).forEach { line ->
                    OfflineAmbientAuditLog.i("styleTileAudit regionalDb[%d] template %s", index, line)
                    // Regional templates come from readTemplateSummary lines, where the URL was
                    // already passed through sanitizeUrl, so any key= or apikey= value reads
                    // "***"; the style template is sanitized the same way before the exact
                    // comparison.
                    line.substringAfter("tpl=").trim().takeIf { it.isNotEmpty() }?.let {
                        regionalTemplatesOut.add(it)
                    }
                }
                logRegionDefinition(db, index, absolutePath)
            }
        } catch (t: Throwable) {
            OfflineAmbientAuditLog.w(t, "styleTileAudit regionalDb[%d] read failed path=%s", index, absolutePath)
        }
    }

    /**
     * Logs the zoom bounds taken from the first row of the regions table. A missing table, no
     * rows, a null definition or unparsable JSON each end the method silently.
     */
    private fun logRegionDefinition(db: SQLiteDatabase, index: Int, absolutePath: String) {
        if (!dbHasTable(db, "regions")) return
        db.rawQuery("SELECT definition FROM regions LIMIT 1", null).use { c: Cursor ->
            if (!c.moveToFirst()) return
            val definition = c.getString(0) ?: return
            try {
                val json = JSONObject(definition)
                val minZoom = json.optDouble("min_zoom", Double.NaN)
                val maxZoom = json.optDouble("max_zoom", Double.NaN)
                OfflineAmbientAuditLog.i(
                    "styleTileAudit regionalDb[%d] regionDef min_zoom=%s max_zoom=%s path=%s",
                    index,
                    if (minZoom.isFinite()) minZoom else "n/a",
                    if (maxZoom.isFinite()) maxZoom else "n/a",
                    absolutePath,
                )
            } catch (_: Throwable) {
                // ignore
            }
        }
    }

    /**
     * Grades each style template as exact, loose or mismatch, checked in that order. Exact
     * requires equality with the sanitized form, since the regional strings are already masked.
     * For example, style "…?key=K" against regional "…?key=***" is an exact match.
     */
    private fun compareTemplates(styleTemplates: List<VectorTemplateEntry>, regionalTemplates: List<String>) {
        if (regionalTemplates.isEmpty()) {
            OfflineAmbientAuditLog.w("styleTileAudit compare: regional templates empty")
            return
        }
        // Each regional template is paired with its normalized form once, so the form is not
        // recomputed for every style template.
        val normalizedRegional = regionalTemplates.associateWith { normalizeTemplate(it) }
        styleTemplates.forEach { entry ->
            val styleNorm = normalizeTemplate(entry.template)
            val exact = regionalTemplates.any { it == sanitizeUrl(entry.template) }
            // A loose match is accepted on equal normalized forms, or on the same host and path
            // when the query strings differ in other parameters.
            val loose = normalizedRegional.any { (raw, norm) ->
                norm == styleNorm || looseTemplatesMatch(entry.template, raw)
            }
            when {
                exact -> OfflineAmbientAuditLog.i(
                    "styleTileAudit MATCH exact source=%s template=%s",
                    entry.sourceId,
                    sanitizeUrl(entry.template),
                )
                loose -> OfflineAmbientAuditLog.w(
                    "styleTileAudit MATCH loose (key/query may differ) source=%s style=%s regional=%s",
                    entry.sourceId,
                    sanitizeUrl(entry.template),
                    regionalTemplates.joinToString(" | ") { sanitizeUrl(it) },
                )
                else -> OfflineAmbientAuditLog.w(
                    "styleTileAudit MISMATCH source=%s styleTemplate=%s regionalTemplates=%s",
                    entry.sourceId,
                    sanitizeUrl(entry.template),
                    regionalTemplates.joinToString(" | ") { sanitizeUrl(it) },
                )
            }
        }
    }

    /**
     * Passes the table name as a bound argument. It returns true as soon as sqlite_master contains
     * a table with that name.
     */
    private fun dbHasTable(db: SQLiteDatabase, name: String): Boolean {
        return db.rawQuery(
            "SELECT 1 FROM sqlite_master WHERE type='table' AND name=? LIMIT 1",
            arrayOf(name),
        ).use { it.moveToFirst() }
    }

    /**
     * Returns the first column of the first row. It returns null when there are no rows, when the
     * value is SQL NULL or when the query throws.
     */
    private fun queryLong(db: SQLiteDatabase, sql: String): Long? {
        return try {
            db.rawQuery(sql, null).use { c ->
                if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else null
            }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Returns up to eight lines of the form "pr=<ratio> count=<n> tpl=<masked url>", one per
     * url_template and pixel_ratio pair, with the most common first. A query failure yields an
     * empty list.
     */
    private fun readTemplateSummary(db: SQLiteDatabase): List<String> {
        return try {
            val out = mutableListOf<String>()
            db.rawQuery(
                "SELECT url_template, pixel_ratio, COUNT(1) AS c FROM tiles GROUP BY url_template, pixel_ratio ORDER BY c DESC LIMIT 8",
                null,
            ).use { c: Cursor ->
                while (c.moveToNext()) {
                    // A null url_template becomes an empty tpl, and logRegionalDbSummary does not
                    // collect it as a template.
                    val tpl = sanitizeUrl(c.getString(0))
                    val pr = if (c.isNull(1)) "null" else c.getInt(1).toString()
                    val cnt = if (c.isNull(2)) "0" else c.getLong(2).toString()
                    out.add("pr=$pr count=$cnt tpl=$tpl")
                }
            }
            out
        } catch (_: Throwable) {
            emptyList()
        }
    }

    /** Clears API key query param values for side-by-side comparison. */
    private fun normalizeTemplate(url: String): String {
        var s = url.trim()
        s = s.replace(Regex("""([?&]key=)[^&]*""", RegexOption.IGNORE_CASE), "$1")
        s = s.replace(Regex("""([?&]apikey=)[^&]*""", RegexOption.IGNORE_CASE), "$1")
        return s
    }

    /** True when the normalized templates are equal or host+path match even if the query differs. */
    private fun looseTemplatesMatch(styleTemplate: String, regionalTemplate: String): Boolean {
        if (normalizeTemplate(styleTemplate) == normalizeTemplate(regionalTemplate)) {
            return true
        }
        fun pathKey(url: String): String {
            return url.substringBefore('?').trim()
                .removePrefix("https://")
                .removePrefix("http://")
        }
        val stylePath = pathKey(styleTemplate)
        val regionalPath = pathKey(regionalTemplate)
        // An empty path key never counts as a match, so two templates that both start with '?' are
        // not treated as equal.
        if (stylePath.isNotEmpty() && stylePath == regionalPath) {
            return true
        }
        return false
    }

    /**
     * Returns an empty string for null input. For example, "…?apikey=abc&x=1" becomes
     * "…?apikey=***&x=1", and an empty value such as "key=&" is left unchanged.
     */
    private fun sanitizeUrl(url: String?): String {
        val raw = url.orEmpty()
        if (raw.isEmpty()) return raw
        // Non-empty key= and apikey= values are masked. normalizeTemplate also clears both, so
        // the masking does not alter matching.
        return raw.replace(Regex("""([?&](?:api)?key=)[^&]+""", RegexOption.IGNORE_CASE)) { match ->
            "${match.groupValues[1]}***"
        }
    }
}

/**
 * Orders map entries by their keys cast to Int?, so every key must be an Int or null, or the cast
 * throws.
 */
private class LayerMinZoomSummaryComparator<T> : Comparator<Map.Entry<*, *>> {

    override fun compare(a: Map.Entry<*, *>, b: Map.Entry<*, *>): Int {
        // compareValues places a null key before any non-null one and orders Int keys ascending.
        return compareValues(a.key as Int?, b.key as Int?)
    }
}
