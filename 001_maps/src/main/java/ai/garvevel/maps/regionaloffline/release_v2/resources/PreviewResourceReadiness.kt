/*
 * Decides whether the preview map resources for one data source are in the local cache.
 * PreviewStyleCatalog supplies style names and URIs, PreviewResourceCatalog supplies sprite and
 * TileJSON entries, and PreviewResourceStore answers whether each URI or cache key is cached.
 * Per-style checks roll up into ambient readiness, which combines with TileJSON readiness into
 * download readiness. refreshStatus runs every check and packs the results into a
 * PreviewResourceStatus snapshot; nothing is kept between calls.
 */
package ai.garvevel.maps.regionaloffline.release_v2.resources

import ai.garvevel.maps.regionaloffline.release_v2.internal.TileServerDataSource
import ai.garvevel.maps.regionaloffline.release_v2.preview.store.PreviewResourceStore
import android.content.Context

/** 预览 readiness：ambient / sprites / display 缓存完整性判定。 */
internal object PreviewResourceReadiness {

    fun isStyleAmbientReady(
        context: Context,
        styleName: String,
        dataSourceId: Int,
    ): Boolean {
        // The style JSON is checked first, so sprite entries are only looked up when it is cached.
        val uri = PreviewStyleCatalog.uriForName(styleName)
        if (!PreviewResourceStore.isStyleUriCached(context, uri, dataSourceId)) {
            return false
        }
        val pixelRatio = PreviewResourceCatalog.displayPixelRatio(context)
        // Sprite entries are matched to this style by their label prefix.
        val spritesForStyle = PreviewResourceCatalog
            .spritePrefetchEntries(context, dataSourceId, pixelRatio)
            .filter { it.label.startsWith("sprite:$styleName") }
        // If no prefetch entry matches, entries derived from the style name are used instead.
        // all() is true on an empty list, so a style with no sprite entries is ready once its JSON
        // is cached.
        return spritesForStyle.ifEmpty {
            PreviewResourceCatalog.spriteEntriesForStyleName(
                styleName,
                dataSourceId,
                pixelRatio,
            )
        }.all { PreviewResourceStore.isResourceCached(context, it.cacheKey, dataSourceId) }
    }

    fun ambientReady(context: Context, dataSourceId: Int): Boolean =
        PreviewStyleCatalog.styleNames.all { styleName ->
            isStyleAmbientReady(context, styleName, dataSourceId)
        }

    fun spritesReady(context: Context, dataSourceId: Int): Boolean =
        PreviewResourceCatalog.spritePrefetchEntries(context, dataSourceId)
            .ifEmpty {
                // When there are no prefetch entries, the fallback joins every style's entries at
                // the device pixel ratio.
                PreviewStyleCatalog.styleNames.flatMap { styleName ->
                    PreviewResourceCatalog.spriteEntriesForStyleName(
                        styleName,
                        dataSourceId,
                        PreviewResourceCatalog.displayPixelRatio(context),
                    )
                }
            }
            .all { PreviewResourceStore.isResourceCached(context, it.cacheKey, dataSourceId) }

    // Only data source 2 has TileJSON entries to prefetch.
    fun tileJsonReady(context: Context, dataSourceId: Int): Boolean =
        if (dataSourceId != TileServerDataSource.NB_MAP_TILE) {
            // Other data sources have no TileJSON to wait for, so they always pass.
            true
        } else {
            PreviewResourceCatalog.tileJsonPrefetchEntries(context, dataSourceId).all {
                PreviewResourceStore.isResourceCached(context, it.cacheKey, dataSourceId)
            }
        }

    /**
     * Display readiness is the same check as download readiness.
     */
    fun displayReady(context: Context, dataSourceId: Int): Boolean =
        downloadReady(context, dataSourceId)

    /** ambient + TileJSON。 */
    fun downloadReady(context: Context, dataSourceId: Int): Boolean =
        ambientReady(context, dataSourceId) && tileJsonReady(context, dataSourceId)

    /** 全部预览 style JSON 均已缓存。 */
    fun styleJsonCached(context: Context, dataSourceId: Int): Boolean =
        PreviewStyleCatalog.styleNames.all { styleName ->
            PreviewResourceStore.isStyleUriCached(
                context,
                PreviewStyleCatalog.uriForName(styleName),
                dataSourceId,
            )
        }

    /** 构建本地资源快照（含各维度 & 已就绪的预览 style）。 */
    internal fun refreshStatus(context: Context, dataSourceId: Int): PreviewResourceStatus {
        // Names are filtered once and reused, so each style's ambient check runs only a single
        // time.
        val readyStyles = PreviewStyleCatalog.styleNames.filter { styleName ->
            isStyleAmbientReady(context, styleName, dataSourceId)
        }
        // Same result as ambientReady: with three styles and two ready, 2 != 3 gives false.
        val ambient = readyStyles.size == PreviewStyleCatalog.styleNames.size
        val sprites = spritesReady(context, dataSourceId)
        val tileJson = tileJsonReady(context, dataSourceId)
        // This call reads the store again through downloadReady, so if the cache changes between
        // these calls, display can differ from download.
        val display = displayReady(context, dataSourceId)
        val styleJson = styleJsonCached(context, dataSourceId)
        val download = ambient && tileJson
        val styles = download && display
        return PreviewResourceStatus(
            ambientReady = ambient,
            spritesReady = sprites,
            tileJsonReady = tileJson,
            displayReady = display,
            downloadReady = download,
            stylesReady = styles,
            styleJsonCached = styleJson,
            cachedPreviewStyleNames = readyStyles,
        )
    }

}
