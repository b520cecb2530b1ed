package ai.garvevel.maps.regionaloffline.release_v2.resources

/**
 * 预览与账户维度的本地资源快照。
 *
 * * [ambientReady] — 全部预览 style 的 style JSON 与 sprites 均已缓存。
 * * [spritesReady] — sprite 资源已缓存。
 * * [tileJsonReady] — 预取 TileJSON 已缓存。
 * * [displayReady] — 显示资源就绪。
 * * [downloadReady] — 可下载 = ambient + TileJSON。
 * * [styleJsonCached] — 全部预览 style JSON 已落地。
 * * [stylesReady] — 下载就绪 + 显示就绪。
 * * [cachedPreviewStyleNames] — 已就绪的预览 style。
 */
internal data class PreviewResourceStatus(
    val ambientReady: Boolean,
    val spritesReady: Boolean,
    val tileJsonReady: Boolean,
    val displayReady: Boolean,
    val downloadReady: Boolean,
    val stylesReady: Boolean,
    val styleJsonCached: Boolean,
    val cachedPreviewStyleNames: List<String>,
) {
    /**
     * Glyph readiness has no check of its own and simply mirrors displayReady.
     */
    val glyphsReady: Boolean get() = displayReady

    companion object {
        /**
         * All flags false and no ready styles, a baseline for when no status has been computed.
         */
        fun notReady(): PreviewResourceStatus = PreviewResourceStatus(
            ambientReady = false,
            spritesReady = false,
            tileJsonReady = false,
            displayReady = false,
            downloadReady = false,
            stylesReady = false,
            styleJsonCached = false,
            cachedPreviewStyleNames = emptyList(),
        )
    }
}
