/*
 * Holds a snapshot of offline preview resource readiness as independent boolean flags, plus the
 * names of the cached preview styles. No flag is derived from another, so whoever builds an
 * instance must keep them consistent. Each of the four deprecated properties returns a current
 * flag under an older name: for example, stylesReady reads canBindOfflineMap and glyphsReady reads
 * displayReady.
 */
package ai.garvevel.maps.regionaloffline.release_v2.client

/**
 * 离线预览资源的就绪状态。
 */
data class OfflinePreviewResourceStatus(
    val previewStylesReady: Boolean,
    val spritesReady: Boolean,
    val tileJsonReady: Boolean,
    val displayReady: Boolean,
    val canEnqueueRegionDownload: Boolean,
    val canBindOfflineMap: Boolean,
    val styleJsonCached: Boolean,
    val cachedPreviewStyleNames: List<String>
) {
    /**
     * 预览样式资源是否已经就绪。
     */
    @Deprecated(message = "Use previewStylesReady", replaceWith = ReplaceWith("previewStylesReady"))
    val ambientReady: Boolean
        get() = previewStylesReady

    /**
     * 当前是否已经具备发起区域下载的条件。
     */
    @Deprecated(message = "Use canEnqueueRegionDownload", replaceWith = ReplaceWith("canEnqueueRegionDownload"))
    val downloadReady: Boolean
        get() = canEnqueueRegionDownload

    /**
     * 当前是否已经具备绑定离线地图的条件。
     */
    @Deprecated(message = "Use canBindOfflineMap", replaceWith = ReplaceWith("canBindOfflineMap"))
    val stylesReady: Boolean
        get() = canBindOfflineMap

    /**
     * 当前离线预览显示资源是否已经可用。
     */
    @Deprecated(message = "Use displayReady", replaceWith = ReplaceWith("displayReady"))
    val glyphsReady: Boolean
        get() = displayReady

    /**
     * notReady builds a new instance with every flag false and an empty style name list, usable as
     * the state before any resource check.
     */
    companion object {
        /**
         * 表示当前没有任何可用的离线预览资源。
         */
        fun notReady() = OfflinePreviewResourceStatus(
            previewStylesReady = false,
            spritesReady = false,
            tileJsonReady = false,
            displayReady = false,
            canEnqueueRegionDownload = false,
            canBindOfflineMap = false,
            styleJsonCached = false,
            cachedPreviewStyleNames = emptyList()
        )
    }
}
