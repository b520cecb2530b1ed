/*
 * Immutable view of offline catalog items, installed regions and three readiness flags, with
 * deprecated aliases that forward to the renamed flags.
 */
package ai.garvevel.maps.regionaloffline.release_v2.client

/**
 * App-facing snapshot of offline region state.
 */
data class OfflineRegionSnapshot(
    val catalog: List<OfflineCatalogItem>,
    val installed: List<OfflineInstalledRegion>,
    val previewStylesReady: Boolean,
    val displayReady: Boolean,
    val canBindOfflineMap: Boolean,
) {
    /**
     * Each alias is a getter with no backing field, so it is left out of equals, hashCode, copy
     * and componentN.
     */
    @Deprecated(
        message = "Use previewStylesReady",
        replaceWith = ReplaceWith("previewStylesReady"),
    )
    val ambientReady: Boolean
        get() = previewStylesReady

    @Deprecated(
        message = "Use displayReady",
        replaceWith = ReplaceWith("displayReady"),
    )
    val glyphsReady: Boolean
        get() = displayReady

    @Deprecated(
        message = "Use canBindOfflineMap",
        replaceWith = ReplaceWith("canBindOfflineMap"),
    )
    val stylesReady: Boolean
        get() = canBindOfflineMap
}
