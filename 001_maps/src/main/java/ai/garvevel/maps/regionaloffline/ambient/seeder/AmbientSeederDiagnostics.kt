/*
 * Builds JSON diagnostics and a plain-text summary that explain whether the ambient offline cache
 * is ready to seed for each data source. For one data source, buildForDataSource first aligns the
 * tile server and then probes readiness. It then collects the required cache keys from the
 * resource catalog, checks which keys are cached or incompatible, and tags each key by category.
 * buildAll runs that for TOMTOM and then NB_MAP_TILE, while buildEnvironment and
 * buildAmbientDatabase describe the app, the device and the database file. buildSummaryText reads
 * those JSON objects back by key name, so the keys written by the builders and the keys read in
 * the summary must stay in step.
 */
package ai.garvevel.maps.regionaloffline.ambient.seeder

import ai.garvevel.maps.Garvevel
import ai.garvevel.maps.regionaloffline.ambient.bundle.AmbientBundleUrlValidator
import ai.garvevel.maps.regionaloffline.ambient.cache.AmbientDbReadSession
import ai.garvevel.maps.regionaloffline.ambient.cache.AmbientStyleCache
import ai.garvevel.maps.regionaloffline.ambient.catalog.AmbientResourceCatalog
import ai.garvevel.maps.regionaloffline.ambient.probe.AmbientProbeStatus
import ai.garvevel.maps.regionaloffline.ambient.probe.AmbientReadinessProbe
import android.content.Context
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject
import ai.garvevel.maps.regionaloffline.ambient.catalog.AmbientDataSource

/**
 * Builds a readiness diagnostic report per data source by re-probing with the correct tile server
 * and categorizing cache entries (style / sprite / glyph / tileJson / other) to explain seedReady.
 */
object AmbientSeederDiagnostics {

    /**
     * Caps each key list written into the JSON at 64 entries; the text summary then shows at most
     * 8 incompatible keys and at most 5 missing keys per category from those lists.
     */
    private const val MAX_LISTED_KEYS = 64

    /**
     * Records app and device identity plus the tile server currently set through Garvevel; when
     * getTileServerOptions returns null, both tile server fields become empty strings through
     * orEmpty.
     */
    fun buildEnvironment(context: Context): JSONObject {
        val packageName = context.packageName
        // Any exception from the package lookup yields null here, and a null versionName does too;
        // either way appVersion is written as "unknown".
        val packageVersion =
            runCatching { context.packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull()
        val tileServer = Garvevel.getTileServerOptions()
        return JSONObject()
            .put("packageName", packageName)
            .put("appVersion", packageVersion ?: "unknown")
            .put("sdkInt", Build.VERSION.SDK_INT)
            .put("manufacturer", Build.MANUFACTURER)
            .put("model", Build.MODEL)
            .put("tileServerAtReport", JSONObject()
                .put("uriSchemeAlias", tileServer?.getUriSchemeAlias().orEmpty())
                .put("baseURL", tileServer?.getBaseURL().orEmpty()))
    }

    /**
     * bytes is 0 whenever the path is not a regular file, so a missing file and an empty file both
     * report 0 bytes and differ only in exists.
     */
    fun buildAmbientDatabase(context: Context): JSONObject {
        val dbFile = AmbientStyleCache.ambientDatabaseFile(context)
        return JSONObject()
            .put("path", dbFile.absolutePath)
            .put("exists", dbFile.isFile)
            .put("bytes", if (dbFile.isFile) dbFile.length() else 0L)
    }

    fun buildAll(context: Context): JSONObject {
        return JSONObject().apply {
            // Each result is stored under "ds" plus the numeric id, such as "ds" followed by the
            // TOMTOM value; buildSummaryText looks up the same keys, so changing the prefix would
            // silently drop those sections from the text.
            for (dataSourceId in listOf(AmbientDataSource.TOMTOM, AmbientDataSource.NB_MAP_TILE)) {
                put("ds$dataSourceId", buildForDataSource(context, dataSourceId))
            }
        }
    }

    fun buildForDataSource(context: Context, dataSourceId: Int): JSONObject {
        // Aligning first makes the probe and the catalog keys below refer to this data source's
        // tile server rather than whichever server was active before the call.
        AmbientSeederSessionPrep.alignTileServer(dataSourceId)

        val probe = AmbientReadinessProbe.probe(context, dataSourceId)
        // The same key list drives the incompatible check, the missing list and catalogEntries.
        // Duplicate keys are counted once per occurrence in every total.
        val cacheKeys = AmbientResourceCatalog.collectPrefetchCacheKeys(context, dataSourceId)
        val incompatible = AmbientBundleUrlValidator.incompatibleKeys(cacheKeys, dataSourceId)
        // This missing list always uses AmbientStyleCache per key, independent of the read session
        // below, and it feeds both entrySummary and missingByCategory.
        val missing = cacheKeys.filterNot { AmbientStyleCache.isResourceCached(context, it) }

        // These sets label each catalog entry and split the missing list by category. A key found
        // in none of them is labelled other and never appears in missingByCategory.
        val styleKeys = AmbientResourceCatalog.styleEntries(dataSourceId).map { it.cacheKey }.toSet()
        val spriteKeys = AmbientResourceCatalog.spriteExportEntries(context, dataSourceId).map { it.cacheKey }.toSet()
        val glyphKeys = AmbientResourceCatalog.glyphPrefetchEntries(context, dataSourceId).map { it.cacheKey }.toSet()
        val tileJsonKeys = AmbientResourceCatalog.tileJsonPrefetchEntries(context, dataSourceId)
            .map { it.cacheKey }
            .toSet()

        val catalogEntries = JSONArray()
        // A single read session checks every key and is closed by use. The run fallback executes
        // only when open returns null, because use here returns Unit rather than null.
        AmbientDbReadSession.open(context)?.use { reader ->
            for (key in cacheKeys) {
                catalogEntries.put(
                    JSONObject()
                        .put("url", key)
                        .put("status", if (reader.isResourceCached(key)) "cached" else "missing")
                        .put("category", categorize(key, styleKeys, spriteKeys, glyphKeys, tileJsonKeys))
                )
            }
        } ?: run {
            // No read session available: check each key through the style cache instead.
            for (key in cacheKeys) {
                catalogEntries.put(
                    JSONObject()
                        .put("url", key)
                        .put("status", if (AmbientStyleCache.isResourceCached(context, key)) "cached" else "missing")
                        .put("category", categorize(key, styleKeys, spriteKeys, glyphKeys, tileJsonKeys))
                )
            }
        }

        // cached is derived rather than counted; for example, 40 required keys with 3 missing
        // gives cached=37, and incompatible is reported separately because it may overlap with
        // either group.
        return JSONObject()
            .put("dataSourceId", dataSourceId)
            .put("provider", providerLabel(dataSourceId))
            .put("tileServerUsedForCatalog", tileServerName(dataSourceId))
            .put("probe", probeToJson(probe))
            .put("seedReady", probe.seedReady)
            .put("seedReadyGates", seedReadyGates(probe))
            .put("seedReadyBlockers", seedReadyBlockers(probe))
            .put("entrySummary", JSONObject()
                .put("required", cacheKeys.size)
                .put("cached", cacheKeys.size - missing.size)
                .put("missing", missing.size)
                .put("incompatible", incompatible.size))
            .put("incompatibleKeys", JSONArray(incompatible.take(MAX_LISTED_KEYS)))
            .put("missingByCategory", JSONObject()
                .put("style", JSONArray(missingIn(missing, styleKeys).take(MAX_LISTED_KEYS)))
                .put("sprite", JSONArray(missingIn(missing, spriteKeys).take(MAX_LISTED_KEYS)))
                .put("glyph", JSONArray(missingIn(missing, glyphKeys).take(MAX_LISTED_KEYS)))
                .put("tileJson", JSONArray(missingIn(missing, tileJsonKeys).take(MAX_LISTED_KEYS))))
            .put("catalogEntries", catalogEntries)
    }

    /**
     * Renders the report as text from the JSON built above and from the seed snapshots. Every JSON
     * read uses an opt accessor, so absent fields print as empty strings, 0 or false instead of
     * throwing.
     */
    fun buildSummaryText(
        generatedAt: String,
        environment: JSONObject,
        ambientDb: JSONObject,
        config: AmbientSeederConfig?,
        seedFinishedAt: String?,
        progress: AmbientSeederProgressSnapshot,
        seedResults: List<AmbientSeedResultSnapshot>,
        diagnostics: JSONObject,
        failures: List<AmbientSeedFailure>
    ): String = buildString {
        appendLine("=== Ambient Cache Seeder 诊断报告 ===")
        appendLine("生成时间(UTC): $generatedAt")
        // The last-finished line is written only when a finish time is supplied.
        if (seedFinishedAt != null) {
            appendLine("上次 seed 完成(UTC): $seedFinishedAt")
        }
        appendLine()

        appendLine("[环境]")
        appendLine("  应用: ${environment.optString("packageName")} ${environment.optString("appVersion")}")
        appendLine("  设备: ${environment.optString("manufacturer")} ${environment.optString("model")} API ${environment.optInt("sdkInt")}")
        environment.optJSONObject("tileServerAtReport")?.let { ts ->
            appendLine("  当前 tile server: ${ts.optString("uriSchemeAlias")} ${ts.optString("baseURL")}")
        }
        appendLine()

        appendLine("[Ambient 数据库]")
        appendLine("  路径: ${ambientDb.optString("path")}")
        appendLine("  大小: ${ambientDb.optLong("bytes")} bytes")
        appendLine()

        // The seed configuration section is omitted entirely when no config is passed.
        if (config != null) {
            appendLine("[Seed 配置]")
            appendLine("  catalog: ${config.mapsBaseUrl}")
            appendLine("  warmSeed: ${config.warmSeed}")
            appendLine()
        }

        appendLine("[运行进度]")
        // The progress rows are fixed to the ds1 and ds2 fields of the snapshot, whatever ids the
        // diagnostics contain.
        appendLine(formatProgressLine("ds1 TomTom", progress.ds1))
        appendLine(formatProgressLine("ds2 MapTiler", progress.ds2))
        appendLine()

        // The seed results section appears only when there is at least one result.
        if (seedResults.isNotEmpty()) {
            appendLine("[Seed 结果]")
            for (result in seedResults) {
                appendLine("  ds${result.dataSourceId}: success=${result.success} partial=${result.partialFailure}")
                appendLine("    probe: ${formatProbe(result.probe)}")
                appendLine("    warm regions: ${result.warmPlanRegionCount}")
            }
            appendLine()
        }

        appendLine("[就绪诊断] (按数据源切换 tile server 后重新探测)")
        for (dataSourceId in listOf(AmbientDataSource.TOMTOM, AmbientDataSource.NB_MAP_TILE)) {
            // A data source without a "ds" entry is skipped, for example when the diagnostics
            // object came from a single buildForDataSource call rather than from buildAll.
            val d = diagnostics.optJSONObject("ds$dataSourceId") ?: continue
            appendLine("  ds$dataSourceId ${d.optString("provider")} seedReady=${d.optBoolean("seedReady")}")
            appendLine("    catalog tile server: ${d.optString("tileServerUsedForCatalog")}")
            d.optJSONObject("seedReadyGates")?.let { g ->
                appendLine(
                    "    gates: download=${g.optBoolean("downloadReady")} " +
                        "glyph=${g.optBoolean("glyphComplete")} " +
                        "sprites=${g.optBoolean("spritesReady")} " +
                        "tileJson=${g.optBoolean("tileJsonReady")} " +
                        "urlsValid=${g.optBoolean("urlsValid")}"
                )
            }
            // The blocker header is printed only when at least one blocker exists, so a report
            // with an empty list shows gates alone.
            d.optJSONArray("seedReadyBlockers")?.let { blockers ->
                if (blockers.length() > 0) {
                    appendLine("    未通过项:")
                    for (i in 0 until blockers.length()) {
                        appendLine("      - ${blockers.optString(i)}")
                    }
                }
            }
            d.optJSONObject("entrySummary")?.let { s ->
                appendLine(
                    "    条目: required=${s.optInt("required")} cached=${s.optInt("cached")} " +
                        "missing=${s.optInt("missing")} incompatible=${s.optInt("incompatible")}"
                )
            }
            // Both helpers append to this same builder, so their lines land directly under the
            // current data source.
            appendIncompatibleSample(this, d, indent = "    ")
            appendMissingSample(this, d, indent = "    ")
        }
        appendLine()

        appendLine("[步骤失败] count=${failures.size}")
        // When the list is empty, a hint line is written instead of a zero-entry list.
        if (failures.isEmpty()) {
            appendLine("  (无 S2/S3 等硬失败记录；若 seedReady=false 请看上方就绪诊断)")
        } else {
            for (failure in failures) {
                appendLine(
                    "  ds${failure.dataSourceId} ${failure.step} ${failure.label}: " +
                        "${failure.lastErrorCode} ${failure.lastErrorMessage}"
                )
            }
        }
        appendLine()
        appendLine("详细 JSON: failure-report.json / readiness-diagnostics.json / catalog-snapshot.json")
    }

    /**
     * Returns without output when the array is absent or empty; otherwise prints up to 8 keys from
     * the list, which already holds at most MAX_LISTED_KEYS entries.
     */
    private fun appendIncompatibleSample(sb: StringBuilder, d: JSONObject, indent: String) {
        val arr = d.optJSONArray("incompatibleKeys") ?: return
        if (arr.length() == 0) return
        sb.appendLine("${indent}不兼容 URL (前 ${arr.length()} 条):")
        for (i in 0 until minOf(arr.length(), 8)) {
            sb.appendLine("$indent  - ${arr.optString(i)}")
        }
    }

    /**
     * Walks the categories in a fixed order and skips any that are absent or empty. For example,
     * 12 missing glyph keys produce a header that reports 5, followed by 5 key lines.
     */
    private fun appendMissingSample(sb: StringBuilder, d: JSONObject, indent: String) {
        val missing = d.optJSONObject("missingByCategory") ?: return
        for (category in listOf("style", "sprite", "glyph", "tileJson")) {
            val arr = missing.optJSONArray(category) ?: continue
            if (arr.length() == 0) continue
            sb.appendLine("${indent}缺失 $category (前 ${minOf(arr.length(), 5)} 条):")
            for (i in 0 until minOf(arr.length(), 5)) {
                sb.appendLine("$indent  - ${arr.optString(i)}")
            }
        }
    }

    /**
     * The step, message and error segments are appended only when non-null, so a bare line reads
     * as label, status and percent.
     */
    private fun formatProgressLine(label: String, progress: AmbientDataSourceProgress): String {
        return buildString {
            append("  $label: ${progress.status}")
            if (progress.currentStep != null) {
                append(" step=${progress.currentStep}")
            }
            append(" ${progress.overallPercent}%")
            if (progress.message != null) {
                append(" | ${progress.message}")
            }
            if (progress.lastError != null) {
                append(" | err=${progress.lastError}")
            }
        }
    }

    private fun formatProbe(probe: AmbientProbeStatus): String =
        "download=${probe.downloadReady} glyph=${probe.glyphComplete} sprites=${probe.spritesReady} " +
            "tileJson=${probe.tileJsonReady} urlsValid=${probe.urlsValid} seedReady=${probe.seedReady}"

    /**
     * Unrecognised data source ids give "unknown" here and in providerLabel.
     */
    private fun tileServerName(dataSourceId: Int): String = when (dataSourceId) {
        AmbientDataSource.TOMTOM -> "NGLTomTom"
        AmbientDataSource.NB_MAP_TILE -> "NGLMapTiler"
        else -> "unknown"
    }

    private fun providerLabel(dataSourceId: Int): String = when (dataSourceId) {
        AmbientDataSource.TOMTOM -> "tomtom"
        AmbientDataSource.NB_MAP_TILE -> "maptiler"
        else -> "unknown"
    }

    /**
     * Unlike the gates object, this full snapshot also carries ambientReady and stylesReady.
     */
    private fun probeToJson(probe: AmbientProbeStatus): JSONObject {
        return JSONObject()
            .put("ambientReady", probe.ambientReady)
            .put("downloadReady", probe.downloadReady)
            .put("stylesReady", probe.stylesReady)
            .put("glyphComplete", probe.glyphComplete)
            .put("spritesReady", probe.spritesReady)
            .put("tileJsonReady", probe.tileJsonReady)
            .put("urlsValid", probe.urlsValid)
            .put("seedReady", probe.seedReady)
    }

    /**
     * These five flags are the ones printed as gates in the summary; ambientReady and stylesReady
     * are left out of this object.
     */
    private fun seedReadyGates(probe: AmbientProbeStatus): JSONObject {
        return JSONObject()
            .put("downloadReady", probe.downloadReady)
            .put("glyphComplete", probe.glyphComplete)
            .put("spritesReady", probe.spritesReady)
            .put("tileJsonReady", probe.tileJsonReady)
            .put("urlsValid", probe.urlsValid)
    }

    /**
     * ambientReady and tileJsonReady are examined only when downloadReady is false. If
     * downloadReady is false while both are true, no download-related blocker is listed, so a
     * failing gate can come with an empty blocker list.
     */
    private fun seedReadyBlockers(probe: AmbientProbeStatus): JSONArray {
        val blockers = mutableListOf<String>()
        if (!probe.downloadReady) {
            if (!probe.ambientReady) blockers.add("ambientReady=false (style/sprite per style)")
            if (!probe.tileJsonReady) blockers.add("tileJsonReady=false")
        }
        if (!probe.glyphComplete) blockers.add("glyphComplete=false")
        if (!probe.spritesReady) blockers.add("spritesReady=false (需要 1x+2x)")
        if (!probe.urlsValid) blockers.add("urlsValid=false (cache key 与数据源不匹配)")
        return JSONArray(blockers)
    }

    /**
     * The checks run in a fixed order, so a key present in several sets takes the first match; a
     * URL in both the style and sprite sets is labelled style.
     */
    private fun categorize(
        url: String,
        styleKeys: Set<String>,
        spriteKeys: Set<String>,
        glyphKeys: Set<String>,
        tileJsonKeys: Set<String>
    ): String = when {
        styleKeys.contains(url) -> "style"
        spriteKeys.contains(url) -> "sprite"
        glyphKeys.contains(url) -> "glyph"
        tileJsonKeys.contains(url) -> "tileJson"
        else -> "other"
    }

    private fun keysIn(cacheKeys: List<String>, category: Set<String>): List<String> {
        return cacheKeys.filter { category.contains(it) }
    }

    /**
     * filter keeps the order of the missing list, so the first keys kept by take in
     * buildForDataSource are the earliest missing ones in catalog order.
     */
    private fun missingIn(missing: List<String>, category: Set<String>): List<String> {
        return missing.filter { category.contains(it) }
    }
}
