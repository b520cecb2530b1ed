/*
 * Holds a snapshot of preview readiness flags, as built by PreviewResourceReadiness.refreshStatus.
 * The values are fixed at construction and do not follow later cache changes.
 */
package ai.garvevel.maps.regionaloffline.release.resources

data class PreviewResourceStatus(
    /** json + 默认展示 sprite，所有预览样式均在缓存。 */
    val ambientReady: Boolean,
    val spritesReady: Boolean,
    val tileJsonReady: Boolean,
    /** 所有已下载区域均已预热。 */
    val displayReady: Boolean,
    /** 下载候选预览：ambient + tileJson */
    val downloadReady: Boolean,
    /** 下载候选预览：downloadReady + displayReady（全资源）。 */
    val stylesReady: Boolean,
    val styleJsonCached: Boolean,
    val cachedPreviewStyleNames: List<String>,
) {
    /**
     * This returns displayReady as is and runs no glyph check of its own.
     */
    val glyphsReady: Boolean
        get() = displayReady

    companion object {
        /**
         * Every flag is false and the cached name list is empty.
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
