/*
 * Holds string error codes for regional offline style caching and prefetch failures.
 */
package ai.garvevel.maps.regionaloffline.release_v2.internal

internal object RegionalOfflineError {
    const val STYLE_NOT_CACHED = "STYLE_NOT_CACHED"
    const val STYLE_PREFETCH_TIMEOUT = "STYLE_PREFETCH_TIMEOUT"
    const val STYLE_PREFETCH_HOST_REQUIRED = "STYLE_PREFETCH_HOST_REQUIRED"
}
