/*
 * Logs a diagnostic audit that compares a map preview style with the regional offline tile
 * databases. The style JSON comes from a runtime string or, failing that, from cached bytes. Its
 * sprite, glyph, font, source and layer-minzoom details are logged, and the tiles[] templates of
 * its sources are extracted. Each regional SQLite file is then opened read-only to log its row
 * count, zoom range and most-used url_template values, and the two template sets are compared.
 * logAudit drives every step in a fixed order, and one insertion-ordered set, filled database by
 * database, carries the regional templates into the comparison.
 */
package ai.garvevel.maps.regionaloffline.release_v2.resources

import ai.garvevel.maps.offline.OfflineAmbientAuditLog
import ai.garvevel.maps.regionaloffline.release_v2.internal.TileServerDataSource
import ai.garvevel.maps.regionaloffline.release_v2.preview.store.PreviewResourceStore

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import java.io.File

import kotlin.math.roundToInt

import org.json.JSONObject

/**
 * Compares the preview style's vector `tiles[]` templates with regional prefetch `url_template` rows
 * and probes style-derived sprite / glyph / font resources.
 */
internal object PreviewStyleTileTemplateAudit {

    /**
     * Returns early right after the regional-path check when tileDbPaths is empty, so in that case
     * neither the END line nor the readiness summary from PreviewResourceDiagnostics is logged.
     */
    fun logAudit(
        context: Context,
        dataSourceId: Int,
        styleName: String,
        tileDbPaths: List<String>,
        reason: String,
        runtimeStyleJson: String? = null
    ) {
        val app = context.applicationContext
        val styleUri = PreviewStyleCatalog.uriForName(styleName)
        // The runtime string takes priority. If it fails to parse, runCatching yields null and the
        // elvis falls back to the cached copy, so a malformed runtime string is handled the same
        // as an absent one.
        val styleJson = runtimeStyleJson?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?: readCachedStyleJson(app, styleName, dataSourceId)

        OfflineAmbientAuditLog.i(
            "styleTileAudit START reason=%s ds=%d tileServer=%s style=%s uri=%s dbCount=%d runtimeJson=%s",
            reason,
            dataSourceId,
            TileServerDataSource.displayLabelForId(dataSourceId),
            styleName,
            styleUri,
            tileDbPaths.size,
            runtimeStyleJson != null
        )

        // Without a style, the three style sections are skipped but the regional databases are
        // still summarized. styleTemplates is then empty, so the comparison step never runs.
        if (styleJson == null) {
            OfflineAmbientAuditLog.w(
                "styleTileAudit style JSON unavailable name=%s uri=%s (prefetch while online?)",
                styleName,
                styleUri
            )
        } else {
            logStyleResources(app, styleName, dataSourceId, styleJson)
            logStyleSources(app, dataSourceId, styleJson)
            logLayerMinZoomSummary(styleJson)
        }

        val styleTemplates = styleJson?.let { collectVectorTileTemplates(it) }.orEmpty()
        if (styleTemplates.isEmpty()) {
            OfflineAmbientAuditLog.w("styleTileAudit no vector tiles[] in style name=%s", styleName)
        } else {
            for (entry in styleTemplates) {
                OfflineAmbientAuditLog.i(
                    "styleTileAudit styleSource id=%s type=%s minzoom=%s maxzoom=%s template=%s",
                    entry.sourceId,
                    entry.type,
                    entry.minZoom?.toString() ?: "n/a",
                    entry.maxZoom?.toString() ?: "n/a",
                    sanitizeUrl(entry.template)
                )
            }
        }

        if (tileDbPaths.isEmpty()) {
            OfflineAmbientAuditLog.w("styleTileAudit no regional db paths")
            return
        }

        // A linked set keeps the first-seen order and holds a template found in several databases
        // only once, so each regional template appears once in the comparison output.
        val regionalTemplates = linkedSetOf<String>()
        tileDbPaths.forEachIndexed { index, path ->
            logRegionalDbSummary(index, path, regionalTemplates)
        }

        // When the style has no templates there is nothing to compare; each database's templates
        // were already logged during its summary.
        if (styleTemplates.isNotEmpty()) {
            compareTemplates(styleTemplates, regionalTemplates.toList())
        }
        OfflineAmbientAuditLog.i("styleTileAudit END reason=%s", reason)

        PreviewResourceDiagnostics.logReadinessSummary(
            context,
            dataSourceId,
            "styleTileAudit:$reason"
        )
    }

    /**
     * Looks for the catalog entry whose label is exactly "style:<name>" and reads the cached bytes
     * under its cache key. It returns null when there is no such entry or nothing is cached.
     */
    private fun readCachedStyleJson(
        context: Context,
        styleName: String,
        dataSourceId: Int
    ): JSONObject? {
        val entry = PreviewResourceCatalog.styleEntries(dataSourceId)
            .firstOrNull { it.label == "style:$styleName" } ?: return null
        val bytes = PreviewResourceStore.readCachedResourceData(context, entry.cacheKey, dataSourceId)
            ?: return null
        return StyleJsonBytes.parseJSONObject(bytes)
    }

    private fun logStyleResources(
        context: Context,
        styleName: String,
        dataSourceId: Int,
        styleJson: JSONObject
    ) {
        // optString gives an empty string for an absent key, so a missing or blank sprite or
        // glyphs value becomes null here and is logged as an empty string by sanitizeUrl.
        val spriteBase = styleJson.optString("sprite").trim().takeIf { it.isNotEmpty() }
        val glyphsTemplate = styleJson.optString("glyphs").trim().takeIf { it.isNotEmpty() }
        OfflineAmbientAuditLog.i(
            "styleTileAudit styleMeta name=%s sprite=%s glyphs=%s",
            styleName,
            sanitizeUrl(spriteBase),
            sanitizeUrl(glyphsTemplate)
        )

        // The sprite entries depend on the display pixel ratio, so the set probed here varies by
        // device density. They are then narrowed by label prefix to this style.
        val density = PreviewResourceCatalog.displayPixelRatio(context)
        val spriteEntries = PreviewResourceCatalog.spritePrefetchEntries(
            context,
            dataSourceId,
            density
        ).filter { it.label.startsWith("sprite:$styleName") }
        if (spriteEntries.isEmpty()) {
            OfflineAmbientAuditLog.w(
                "styleTileAudit spriteProbe: no prefetch entries style=%s ds=%d (style JSON cached?)",
                styleName,
                dataSourceId
            )
        } else {
            // Counts uncached entries; the ready line reports cached as total minus missing, e.g.
            // 4 entries with 1 missing gives missing=1 total=4.
            var missing = 0
            for (entry in spriteEntries) {
                val cached = PreviewResourceStore.isResourceCached(
                    context,
                    entry.cacheKey,
                    dataSourceId
                )
                if (!cached) missing += 1
                OfflineAmbientAuditLog.i(
                    "styleTileAudit spriteProbe label=%s cached=%s key=%s",
                    entry.label,
                    cached,
                    entry.cacheKey
                )
            }
            // spritesReady=true is logged only when every probed sprite entry is in the cache.
            if (missing == 0) {
                OfflineAmbientAuditLog.i(
                    "styleTileAudit spriteProbe style=%s spritesReady=true cached=%d total=%d spriteBase=%s",
                    styleName,
                    spriteEntries.size - missing,
                    spriteEntries.size,
                    sanitizeUrl(spriteBase)
                )
            } else {
                OfflineAmbientAuditLog.w(
                    "styleTileAudit spriteProbe style=%s spritesReady=false missing=%d total=%d spriteBase=%s",
                    styleName,
                    missing,
                    spriteEntries.size,
                    sanitizeUrl(spriteBase)
                )
            }
        }

        // Font stacks are taken from this one style only, while the glyph entries below come from
        // the catalog for the whole data source.
        val fontStacks = StyleFontStackCollector.collectFromStyles(listOf(styleJson))
        if (fontStacks.isEmpty()) {
            OfflineAmbientAuditLog.w("styleTileAudit fontStacks: none parsed from style=%s", styleName)
        } else {
            OfflineAmbientAuditLog.i(
                "styleTileAudit fontStacks count=%d stacks=%s",
                fontStacks.size,
                fontStacks.joinToString("|")
            )
        }

        // Glyph entries are not filtered by style. A summary line is written only when at least
        // one entry is missing; there is no all-ready line.
        val glyphEntries = PreviewResourceCatalog.glyphPrefetchEntries(context, dataSourceId)
        var missingGlyphs = 0
        for (entry in glyphEntries) {
            val cached = PreviewResourceStore.isResourceCached(context, entry.cacheKey, dataSourceId)
            if (!cached) missingGlyphs += 1
            OfflineAmbientAuditLog.i(
                "styleTileAudit glyph label=%s cached=%s key=%s",
                entry.label,
                cached,
                entry.cacheKey
            )
        }
        if (missingGlyphs > 0) {
            OfflineAmbientAuditLog.w(
                "styleTileAudit glyphs missing=%d total=%d fromStyleStacks=%d ds=%d",
                missingGlyphs,
                glyphEntries.size,
                fontStacks.size,
                dataSourceId
            )
        }
    }

    /**
     * Reports sources that have no inline tiles[], either by probing their TileJSON url in the
     * cache or by warning. Ids are sorted so the log order is stable. Sources with a non-empty
     * tiles[] are skipped here because collectVectorTileTemplates covers them.
     */
    private fun logStyleSources(context: Context, dataSourceId: Int, styleJson: JSONObject) {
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
                continue
            }
            if (tileJsonUrl != null) {
                // The TileJSON url string itself is used as the cache key for this lookup.
                val cached = PreviewResourceStore.isResourceCached(
                    context,
                    tileJsonUrl,
                    dataSourceId
                )
                OfflineAmbientAuditLog.i(
                    "styleTileAudit source id=%s type=%s uses TileJSON url=%s cached=%s",
                    sourceId,
                    type,
                    sanitizeUrl(tileJsonUrl),
                    cached
                )
                continue
            }
            // Only tile-backed types are expected to need tiles[] or url. Any other type, or a
            // source with no type (logged as "?"), is logged at debug level only.
            if (type == "vector" || type == "raster" || type == "raster-dem") {
                OfflineAmbientAuditLog.w(
                    "styleTileAudit source id=%s type=%s has no tiles[] or url (ParseStyle may warn)",
                    sourceId,
                    type
                )
            } else {
                OfflineAmbientAuditLog.d(
                    "styleTileAudit source id=%s type=%s (non-tile)",
                    sourceId,
                    type
                )
            }
        }
    }

    /**
     * Builds a histogram of rounded layer minzoom values. For example, layers with minzoom 0, 5.6
     * and 6 give "z0=1, z6=2" with max=6. maxMinZoom starts at 0, so negative values never lower
     * it.
     */
    private fun logLayerMinZoomSummary(styleJson: JSONObject) {
        val layers = styleJson.optJSONArray("layers") ?: return
        val histogram = mutableMapOf<Int, Int>()
        var maxMinZoom = 0
        for (i in 0 until layers.length()) {
            val layer = layers.optJSONObject(i) ?: continue
            // Layers without a minzoom key are left out entirely rather than counted as zoom 0.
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
            // Orders by key ascending.
            .sortedBy { it.key }
            .joinToString(", ") { "z${it.key}=${it.value}" }
        OfflineAmbientAuditLog.i(
            "styleTileAudit layerMinZoom max=%d histogram=[%s]",
            maxMinZoom,
            summary
        )
    }

    /**
     * Known ids come first in vectorSourceIds order, then every other id sorted. For example,
     * sources {b, maptiler, a, tomtom} are visited as tomtom, maptiler, a, b. Any source with a
     * non-empty tiles[] is included, whatever its type.
     */
    private fun collectVectorTileTemplates(styleJson: JSONObject): List<VectorTemplateEntry> {
        val sources = styleJson.optJSONObject("sources") ?: return emptyList()
        val out = mutableListOf<VectorTemplateEntry>()
        val orderedIds = (vectorSourceIds.filter { sources.has(it) } +
            sources.keys().asSequence()
                .filter { it !in vectorSourceIds }
                .sorted()
                .toList())
            .distinct()

        for (sourceId in orderedIds) {
            val src = sources.optJSONObject(sourceId) ?: continue
            // A source without a type is labelled "vector" in the returned entries.
            val type = src.optString("type", "vector")
            val tiles = src.optJSONArray("tiles") ?: continue
            if (tiles.length() == 0) continue
            // A missing key or a negative value becomes null, while minzoom 0 is kept as 0.
            val minZ = src.optInt("minzoom", -1).takeIf { it >= 0 }
            val maxZ = src.optInt("maxzoom", -1).takeIf { it >= 0 }
            for (i in 0 until tiles.length()) {
                val template = tiles.optString(i).trim()
                if (template.isNotEmpty()) {
                    out.add(
                        VectorTemplateEntry(
                            sourceId = sourceId,
                            type = type,
                            template = template,
                            minZoom = minZ,
                            maxZoom = maxZ
                        )
                    )
                }
            }
        }
        return out
    }

    /**
     * Appends each database's sanitized templates to regionalTemplatesOut. A missing file, a
     * missing tiles table or a read failure is logged and that database contributes nothing.
     */
    private fun logRegionalDbSummary(
        index: Int,
        absolutePath: String,
        regionalTemplatesOut: MutableSet<String>
    ) {
        val file = File(absolutePath)
        if (!file.isFile) {
            OfflineAmbientAuditLog.w(
                "styleTileAudit regionalDb[%d] missing path=%s",
                index,
                absolutePath
            )
            return
        }
        try {
            // Opened read-only. The early return inside use still closes the database, and any
            // Throwable from opening or querying is caught below.
            SQLiteDatabase.openDatabase(
                absolutePath,
                null,
                SQLiteDatabase.OPEN_READONLY
            ).use { db ->
                if (!dbHasTable(db, "tiles")) {
                    OfflineAmbientAuditLog.w(
                        "styleTileAudit regionalDb[%d] no tiles table path=%s",
                        index,
                        absolutePath
                    )
                    return
                }
                // Each value is null when the query fails or the result is SQL NULL, e.g. MIN(z)
                // on an empty table, and is then logged as "n/a".
                val tileCount = queryLong(db, "SELECT COUNT(1) FROM tiles")
                val minZ = queryLong(db, "SELECT MIN(z) FROM tiles")
                val maxZ = queryLong(db, "SELECT MAX(z) FROM tiles")
                OfflineAmbientAuditLog.i(
                    "styleTileAudit regionalDb[%d] path=%s rows=%s zRange=%s..%s",
                    index,
                    absolutePath,
                    tileCount?.toString() ?: "n/a",
                    minZ?.toString() ?: "n/a",
                    maxZ?.toString() ?: "n/a"
                )
                for (line in readTemplateSummary(db)) {
                    OfflineAmbientAuditLog.i(
                        "styleTileAudit regionalDb[%d] template %s",
                        index,
                        line
                    )
                    // Each summary line ends in "tpl=<sanitized template>", so what is collected
                    // is the masked form with key values shown as ***. The comparison relies on
                    // this.
                    line.substringAfter("tpl=").trim()
                        .takeIf { it.isNotEmpty() }
                        ?.let { regionalTemplatesOut.add(it) }
                }
                logRegionDefinition(db, index, absolutePath)
            }
        } catch (t: Throwable) {
            OfflineAmbientAuditLog.w(
                t,
                "styleTileAudit regionalDb[%d] read failed path=%s",
                index,
                absolutePath
            )
        }
    }

    /**
     * Reads only the first regions row. Invalid JSON is swallowed by runCatching, and an absent
     * min_zoom or max_zoom stays NaN and is logged as "n/a".
     */
    private fun logRegionDefinition(db: SQLiteDatabase, index: Int, absolutePath: String) {
        if (!dbHasTable(db, "regions")) return
        db.rawQuery("SELECT definition FROM regions LIMIT 1", null).use { c ->
            if (!c.moveToFirst()) return
            val def = c.getString(0) ?: return
            runCatching {
                val json = JSONObject(def)
                val minZoom = json.optDouble("min_zoom", Double.NaN)
                val maxZoom = json.optDouble("max_zoom", Double.NaN)
                OfflineAmbientAuditLog.i(
                    "styleTileAudit regionalDb[%d] regionDef min_zoom=%s max_zoom=%s path=%s",
                    index,
                    if (minZoom.isFinite()) minZoom else "n/a",
                    if (maxZoom.isFinite()) maxZoom else "n/a",
                    absolutePath
                )
            }
        }
    }

    /**
     * Gives each style template exactly one verdict, checked in order: exact, then loose, then
     * mismatch. The loose and mismatch lines list every regional template so the differences can
     * be read side by side.
     */
    private fun compareTemplates(
        styleTemplates: List<VectorTemplateEntry>,
        regionalTemplates: List<String>
    ) {
        if (regionalTemplates.isEmpty()) {
            OfflineAmbientAuditLog.w("styleTileAudit compare: regional templates empty")
            return
        }
        // Maps each regional string to its key-stripped form. For example, "...pbf?key=***" maps
        // to "...pbf?key=".
        val normalizedRegional = regionalTemplates.associateWith { normalizeTemplate(it) }
        for (entry in styleTemplates) {
            val styleNorm = normalizeTemplate(entry.template)
            // An exact match compares the style template, sanitized as the regional strings were
            // when collected, with the regional string as collected.
            val exact = normalizedRegional.any { it.key == sanitizeUrl(entry.template) }
            val loose = normalizedRegional.any {
                it.value == styleNorm || looseTemplatesMatch(entry.template, it.key)
            }
            when {
                exact -> OfflineAmbientAuditLog.i(
                    "styleTileAudit MATCH exact source=%s template=%s",
                    entry.sourceId,
                    sanitizeUrl(entry.template)
                )
                loose -> OfflineAmbientAuditLog.w(
                    "styleTileAudit MATCH loose (key/query may differ) source=%s style=%s regional=%s",
                    entry.sourceId,
                    sanitizeUrl(entry.template),
                    regionalTemplates.joinToString(" | ") { sanitizeUrl(it) }
                )
                else -> OfflineAmbientAuditLog.w(
                    "styleTileAudit MISMATCH source=%s styleTemplate=%s regionalTemplates=%s",
                    entry.sourceId,
                    sanitizeUrl(entry.template),
                    regionalTemplates.joinToString(" | ") { sanitizeUrl(it) }
                )
            }
        }
    }

    /**
     * Checks sqlite_master with a bound parameter and returns true if any row exists.
     */
    private fun dbHasTable(db: SQLiteDatabase, name: String): Boolean {
        db.rawQuery(
            "SELECT 1 FROM sqlite_master WHERE type='table' AND name=? LIMIT 1",
            arrayOf(name)
        ).use { return it.moveToFirst() }
    }

    /**
     * Returns null if the query throws, returns no row, or returns NULL in its first column.
     */
    private fun queryLong(db: SQLiteDatabase, sql: String): Long? {
        return runCatching {
            db.rawQuery(sql, null).use { c ->
                if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else null
            }
        }.getOrNull()
    }

    /**
     * Returns at most 8 lines, one per (url_template, pixel_ratio) pair, ordered by row count
     * descending. Any query failure yields an empty list.
     */
    private fun readTemplateSummary(db: SQLiteDatabase): List<String> {
        return runCatching {
            val out = mutableListOf<String>()
            db.rawQuery(
                """
                SELECT url_template, pixel_ratio, COUNT(1) AS c
                FROM tiles
                GROUP BY url_template, pixel_ratio
                ORDER BY c DESC
                LIMIT 8
                """.trimIndent(),
                null
            ).use { c ->
                while (c.moveToNext()) {
                    // A NULL url_template reaches sanitizeUrl as null and becomes an empty string,
                    // so the caller's "tpl=" parse then adds nothing.
                    val tpl = sanitizeUrl(c.getString(0))
                    val pr = if (c.isNull(1)) "null" else c.getInt(1).toString()
                    val cnt = if (c.isNull(2)) "0" else c.getLong(2).toString()
                    out.add("pr=$pr count=$cnt tpl=$tpl")
                }
            }
            out
        }.getOrDefault(emptyList())
    }

    /**
     * Keeps the parameter name but empties its value, ignoring case. For example,
     * "t.pbf?apiKey=X&lang=en" becomes "t.pbf?apiKey=&lang=en". The first pattern needs ? or &
     * right before "key=", so apikey is handled only by the second.
     */
    private fun normalizeTemplate(url: String): String {
        var s = url.trim()
        s = s.replace(Regex("([?&]key=)[^&]*", RegexOption.IGNORE_CASE), "$1")
        s = s.replace(Regex("([?&]apikey=)[^&]*", RegexOption.IGNORE_CASE), "$1")
        return s
    }

    // Same template once keys are stripped, or same non-empty host/path ignoring scheme and query.
    private fun looseTemplatesMatch(styleTemplate: String, regionalTemplate: String): Boolean {
        if (normalizeTemplate(styleTemplate) == normalizeTemplate(regionalTemplate)) return true
        val stylePath = templatePath(styleTemplate)
        val regionalPath = templatePath(regionalTemplate)
        // The emptiness guard stops two templates whose path is blank (e.g. both begin with "?")
        // from matching each other.
        return stylePath.isNotEmpty() && stylePath == regionalPath
    }

    private fun templatePath(url: String): String {
        val noQuery = url.substringBefore('?').trim()
        return noQuery.removePrefix("https://").removePrefix("http://")
    }

    /**
     * Masks non-empty key and apikey values with *** while keeping the parameter name, and returns
     * null as an empty string. An empty value such as "key=&" is left unchanged because the
     * pattern needs at least one character.
     */
    private fun sanitizeUrl(url: String?): String {
        val raw = url.orEmpty()
        if (raw.isEmpty()) return raw
        return raw.replace(
            Regex("([?&](?:api)?key=)[^&]+", RegexOption.IGNORE_CASE),
            "$1***"
        )
    }

    /**
     * minZoom and maxZoom are null when the source omits them or gives a negative value. template
     * is already trimmed and non-empty.
     */
    private data class VectorTemplateEntry(
        val sourceId: String,
        val type: String,
        val template: String,
        val minZoom: Int?,
        val maxZoom: Int?
    )

    /**
     * These ids, when present in the style, are visited first and in this order by
     * collectVectorTileTemplates.
     */
    private val vectorSourceIds = listOf("vectorTiles", "tomtom", "openmaptiles", "nbmap", "maptiler")
}
