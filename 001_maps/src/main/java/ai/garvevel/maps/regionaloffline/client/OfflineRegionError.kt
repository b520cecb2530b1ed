/*
 * Sorts offline-region failures into a closed set of Exception subclasses. Each subclass carries a
 * default user-facing message and, where one is given, the underlying cause. The companion's from
 * turns any Throwable into one of these by matching keywords in its message.
 */
package ai.garvevel.maps.regionaloffline.client

sealed class OfflineRegionError(
    override val message: String,
    override val cause: Throwable? = null
) : Exception(message, cause) {

    class StyleNotCached(
        message: String = "Preview styles are not cached. Open the download screen while online first."
    ) : OfflineRegionError(message)

    class NoTileDatabase(
        val regionId: Int,
        message: String = "No regional tile databases installed for region $regionId."
    ) : OfflineRegionError(message)

    class NoInstalledRegions(
        message: String = "No regional tile databases installed."
    ) : OfflineRegionError(message)

    class DownloadFailed(
        val regionId: Int?,
        message: String,
        cause: Throwable? = null
    ) : OfflineRegionError(message, cause)

    class Network(
        message: String,
        cause: Throwable? = null
    ) : OfflineRegionError(message, cause)

    class Storage(
        message: String,
        cause: Throwable? = null
    ) : OfflineRegionError(message, cause)

    class Unknown(
        message: String,
        cause: Throwable? = null
    ) : OfflineRegionError(message, cause)

    companion object {
        @JvmStatic
        fun from(throwable: Throwable): OfflineRegionError {
            if (throwable is OfflineRegionError) return throwable
            val msg = throwable.message?.trim().orEmpty()
            // An OfflineRegionError passes through unchanged. For anything else, the trimmed
            // message is tested in order and the first match wins, so a message containing both
            // "storage" and "network" becomes Storage. A null or blank message falls to Unknown
            // with its default text. StyleNotCached keeps no cause.
            return when {
                msg.contains("STYLE_NOT_CACHED", ignoreCase = true) ->
                    StyleNotCached(msg.ifBlank { "Preview styles are not cached." })
                msg.contains("storage", ignoreCase = true) ->
                    Storage(msg.ifBlank { "Storage error." }, throwable)
                msg.contains("network", ignoreCase = true) ||
                    msg.contains("internet", ignoreCase = true) ->
                    Network(msg.ifBlank { "Network unavailable." }, throwable)
                else -> Unknown(msg.ifBlank { "Unknown offline error." }, throwable)
            }
        }
    }
}
