/*
 * Checks whether cached preview resources are in place for a data source, using the style catalog,
 * the resource catalog and the ambient cache, and keeps a JSON marker file per data source listing
 * the loaded preview styles. The per-style check feeds ambientReady and refreshStatus.
 * refreshStatus recomputes every flag on each call and packs them into one PreviewResourceStatus.
 * The record methods read the marker, merge in the new style name and rewrite the whole file, so
 * style names build up across calls.
 */
package ai.garvevel.maps.regionaloffline.release.resources

import ai.garvevel.maps.regionaloffline.release.internal.InstalledRegionCatalog
import ai.garvevel.maps.regionaloffline.release.internal.RegionalStoragePaths
import ai.garvevel.maps.regionaloffline.release.internal.TileServerDataSource
import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Readiness checks for preview resources and the preview style marker file.
 */
object PreviewResourceReadiness {

    /** json + 默认展示 sprite 是否在缓存（无 Style 时用静态列表判断）。 */
    fun isStyleAmbientReady(
        context: Context,
        styleName: String,
        dataSourceId: Int,
    ): Boolean {
        val uri = PreviewStyleCatalog.uriForName(styleName)
        // A missing style JSON returns false at once, so sprites are never looked up for an
        // uncached style.
        if (!AmbientStyleCache.isStyleUriCached(context, uri)) return false
        val ratio = PreviewResourceCatalog.displayPixelRatio(context)
        val fromCatalog = PreviewResourceCatalog.spritePrefetchEntries(context, dataSourceId, ratio)
            .filter { it.label.startsWith("sprite:$styleName") }
        // If the catalog yields no entries for this style, the static per-style list at the same
        // ratio is used instead.
        val entries = if (fromCatalog.isNotEmpty()) {
            fromCatalog
        } else {
            PreviewResourceCatalog.spriteEntriesForStyleName(styleName, dataSourceId, ratio)
        }
        // all() on an empty list is true, so a style with no sprite entries counts as ready once
        // its JSON is cached.
        return entries.all { AmbientStyleCache.isResourceCached(context, it.cacheKey) }
    }

    /**
     * This is true only when every preview style passes the per-style check, and it is also true
     * when the style list is empty.
     */
    fun ambientReady(context: Context, dataSourceId: Int): Boolean {
        return PreviewStyleCatalog.styleNames.all { styleName ->
            isStyleAmbientReady(context, styleName, dataSourceId)
        }
    }

    fun spritesReady(context: Context, dataSourceId: Int): Boolean {
        // The planned prefetch list is fetched without a ratio argument. Only when it is empty are
        // the static per-style lists checked, at the display pixel ratio.
        val planned = PreviewResourceCatalog.spritePrefetchEntries(context, dataSourceId)
        if (planned.isNotEmpty()) {
            return planned.all { AmbientStyleCache.isResourceCached(context, it.cacheKey) }
        }
        return PreviewStyleCatalog.styleNames.all { styleName ->
            val entries = PreviewResourceCatalog.spriteEntriesForStyleName(
                styleName,
                dataSourceId,
                PreviewResourceCatalog.displayPixelRatio(context),
            )
            entries.all { AmbientStyleCache.isResourceCached(context, it.cacheKey) }
        }
    }

    fun tileJsonReady(context: Context, dataSourceId: Int): Boolean {
        // 仅数据源 2 需要 TileJSON。
        if (dataSourceId != TileServerDataSource.NB_MAP_TILE) {
            return true
        }
        // An empty prefetch list leaves nothing to wait for, so TileJSON is reported ready.
        val entries = PreviewResourceCatalog.tileJsonPrefetchEntries(context, dataSourceId)
        if (entries.isEmpty()) {
            return true
        }
        return entries.all { AmbientStyleCache.isResourceCached(context, it.cacheKey) }
    }

    /** 对已下载且全部 tar 就绪的区域逐个校验是否已预热。 */
    fun displayReady(context: Context, dataSourceId: Int): Boolean {
        // Only regions whose tars all passed are checked. With no such region installed, display
        // counts as ready.
        val regions = InstalledRegionCatalog
            .listInstalled(context, dataSourceId)
            .filter { it.allTarsOk }
        if (regions.isEmpty()) {
            return true
        }
        return regions.all { region ->
            PreviewDisplayWarmStore.isRegionWarmed(context, dataSourceId, region.regionId)
        }
    }

    /** 下载前预览：样式 JSON、全局 sprite、TileJSON。 */
    fun downloadReady(context: Context, dataSourceId: Int): Boolean {
        return ambientReady(context, dataSourceId) && tileJsonReady(context, dataSourceId)
    }

    /**
     * Only the style JSON is checked here. Sprites are ignored, unlike in isStyleAmbientReady.
     */
    fun styleJsonCached(context: Context): Boolean {
        return PreviewStyleCatalog.styleNames.all { styleName ->
            AmbientStyleCache.isStyleUriCached(context, PreviewStyleCatalog.uriForName(styleName))
        }
    }

    fun refreshStatus(context: Context, dataSourceId: Int): PreviewResourceStatus {
        val cachedNames = PreviewStyleCatalog.styleNames.filter { styleName ->
            isStyleAmbientReady(context, styleName, dataSourceId)
        }
        // The per-style results are reused, so ambient matches ambientReady without running the
        // checks twice.
        val ambient = cachedNames.size == PreviewStyleCatalog.styleNames.size
        val sprites = spritesReady(context, dataSourceId)
        val tileJson = tileJsonReady(context, dataSourceId)
        val display = displayReady(context, dataSourceId)
        val styleJson = styleJsonCached(context)
        // This gives the same value as downloadReady without another pass over the cache.
        val download = ambient && tileJson
        // For example, with style JSON, sprites and TileJSON cached but one installed region not
        // warmed, download is true and stylesReady is false.
        val stylesReady = download && display
        return PreviewResourceStatus(
            ambientReady = ambient,
            spritesReady = sprites,
            tileJsonReady = tileJson,
            displayReady = display,
            downloadReady = download,
            stylesReady = stylesReady,
            styleJsonCached = styleJson,
            cachedPreviewStyleNames = cachedNames,
        )
    }

    fun recordAllPreviewStylesCached(context: Context, dataSourceId: Int) {
        PreviewStyleCatalog.styleNames.forEach { name ->
            recordPreviewStyleLoaded(context, name, dataSourceId)
        }
    }

    fun recordPreviewStyleLoaded(context: Context, styleName: String, dataSourceId: Int) {
        // Names outside the catalog are ignored, so the marker only lists known preview styles.
        if (styleName !in PreviewStyleCatalog.styleNames) return
        val file = RegionalStoragePaths.previewStyleMarkerFile(context, dataSourceId)
        file.parentFile?.mkdirs()
        val existing = readMarker(file)
        // Earlier names are read into a set, so recording a style twice keeps one entry. A missing
        // or unparseable marker starts from an empty set.
        val styles = existing?.optJSONArray("styles")?.let { arr ->
            (0 until arr.length()).mapTo(mutableSetOf()) { arr.optString(it) }
        } ?: mutableSetOf()
        styles += styleName
        // The object is rebuilt on each call, so last_style and updated_at always hold this call's
        // values.
        val json = JSONObject()
        json.put("version", 1)
        json.put("data_source", dataSourceId)
        json.put("last_style", styleName)
        json.put("updated_at", System.currentTimeMillis())
        json.put("styles", JSONArray(styles.toList()))
        file.writeText(json.toString(2))
    }

    fun lastLoadedPreviewStyleName(context: Context, dataSourceId: Int): String? {
        // A missing file, bad JSON or an absent or blank last_style all give null.
        return readMarker(RegionalStoragePaths.previewStyleMarkerFile(context, dataSourceId))
            ?.optString("last_style")
            ?.takeIf { it.isNotEmpty() }
    }

    private fun readMarker(file: File): JSONObject? {
        if (!file.isFile) return null
        // A parse failure counts as no marker, and the next record call overwrites the file.
        return runCatching { JSONObject(file.readText()) }.getOrNull()
    }
}
