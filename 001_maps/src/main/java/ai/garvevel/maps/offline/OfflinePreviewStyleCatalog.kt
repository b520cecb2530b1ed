package ai.garvevel.maps.offline

import ai.garvevel.maps.core.Style
import ai.garvevel.maps.regionaloffline.RegionalOfflineNetwork

import android.content.Context

/**
 * Catalogue of map styles the user can switch between in offline preview.
 */
internal object OfflinePreviewStyleCatalog {
    val styleNames: List<String> =
        listOf(
            "Bright",
            "Dark",
        )

    fun nextStyleName(current: String): String {
        // An unknown name gives -1, clamped to 0, so the result is "Dark"; "Dark" wraps back to
        // "Bright".
        val idx = styleNames.indexOf(current).coerceAtLeast(0)
        return styleNames[(idx + 1) % styleNames.size]
    }

    /**
     * Any name the predefined lookup rejects falls back to the "Bright" style URI.
     */
    fun uriForName(name: String): String =
        try {
            Style.getPredefinedStyle(name)!!
        } catch (e: Exception) {
            Style.getPredefinedStyle("Bright")!!
        }

    /** Predefined style URIs, one per catalogue style. */
    fun urisForPrefetch(): List<String> = styleNames.map { uriForName(it) }

    /**
     * Whether the app should allow setting the preview style now: online, or offline with the style cached.
     */
    fun canSwitchToStyleOffline(
        context: Context,
        styleName: String,
        dataSourceId: Int,
    ): Boolean =
        RegionalOfflineNetwork.hasInternet(context) ||
            OfflineMapStylePrefetcher.isStyleCached(context, styleName, dataSourceId)
}
