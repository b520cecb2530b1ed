/*
 * Bundles an optional style prefetch host and an optional foreground hook, both null by default,
 * as deprecated options for the legacy v1 integration.
 */
package ai.garvevel.maps.regionaloffline.client

import ai.garvevel.maps.offline.OfflineStylePrefetchHost
import ai.garvevel.maps.regionaloffline.RegionalOfflineDownloadForegroundHook

@Deprecated(
    message = "Legacy Integration v1 only. Use RegionalOffline.setDownloadForegroundHook on create().",
    replaceWith = ReplaceWith("RegionalOffline.create(context, config)")
)
data class DownloadLifecycleOptions(
    val styleHost: OfflineStylePrefetchHost? = null,
    val foregroundHook: RegionalOfflineDownloadForegroundHook? = null
) {
    companion object {
        @JvmStatic
        fun defaults(): DownloadLifecycleOptions = DownloadLifecycleOptions()

        /**
         * JvmOverloads gives Java callers of() with zero, one or two leading arguments, so of()
         * with none equals defaults().
         */
        @JvmStatic
        @JvmOverloads
        fun of(
            styleHost: OfflineStylePrefetchHost? = null,
            foregroundHook: RegionalOfflineDownloadForegroundHook? = null
        ): DownloadLifecycleOptions = DownloadLifecycleOptions(styleHost, foregroundHook)
    }
}
