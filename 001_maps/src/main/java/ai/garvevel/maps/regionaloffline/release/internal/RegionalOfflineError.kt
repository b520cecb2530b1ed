/*
 * String constants used as error codes for style caching and style prefetch failures.
 */
package ai.garvevel.maps.regionaloffline.release.internal

/**
 * SDK 地区离线特有的业务错误码常量。
 */
object RegionalOfflineError {

    const val STYLE_NOT_CACHED = "STYLE_NOT_CACHED"

    const val STYLE_PREFETCH_HOST_REQUIRED = "STYLE_PREFETCH_HOST_REQUIRED"

    const val STYLE_PREFETCH_TIMEOUT = "STYLE_PREFETCH_TIMEOUT"
}
