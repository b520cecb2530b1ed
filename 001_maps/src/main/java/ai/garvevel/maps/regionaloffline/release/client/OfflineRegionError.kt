/*
 * Error hierarchy for regional offline features. from turns any Throwable into one of these
 * subclasses by matching keywords in its message. StyleNotCached carries a reason that chooses its
 * default text.
 */
package ai.garvevel.maps.regionaloffline.release.client

/**
 * Overrides message as a non-null String, so every subclass always has a message, and passes both
 * values on to Exception.
 */
sealed class OfflineRegionError(override val message: String, override val cause: Throwable? = null) : Exception(message, cause) {
    /**
     * @param reason 失败原因，见 [StyleNotReadyReason]。
     */
    class StyleNotCached(
        val reason: StyleNotReadyReason = StyleNotReadyReason.UNSPECIFIED,
        message: String = defaultMessage(reason),
    ) : OfflineRegionError(message)

    enum class StyleNotReadyReason {
        /**
         * from picks this reason when the message mentions STYLE_NOT_CACHED but not glyph.
         */
        AMBIENT,

        /** glyph 不完整。 */
        GLYPH,

        /** 非 glyph 的离线显示预热不可用。 */
        DISPLAY_WARM,

        /** 未区分具体原因。 */
        UNSPECIFIED,
    }

    /**
     * Has a default message and never carries a cause.
     */
    class NoInstalledRegions(message: String = "No regional tile databases installed.") : OfflineRegionError(message)

    class Storage(
        message: String,
        cause: Throwable? = null,
    ) : OfflineRegionError(message, cause)

    class Network(
        message: String,
        cause: Throwable? = null,
    ) : OfflineRegionError(message, cause)

    class Unknown(
        message: String,
        cause: Throwable? = null,
    ) : OfflineRegionError(message, cause)

    companion object {
        /**
         * GLYPH and DISPLAY_WARM share one text. The when covers every reason, so a new reason
         * must be given a message here.
         */
        private fun defaultMessage(reason: StyleNotReadyReason): String =
            when (reason) {
                StyleNotReadyReason.AMBIENT ->
                    "Preview map styles are not cached. Connect and open the download list while online."
                StyleNotReadyReason.GLYPH,
                StyleNotReadyReason.DISPLAY_WARM,
                ->
                    "Offline display warm is incomplete. Stay on the download list while online until preparation finishes."
                StyleNotReadyReason.UNSPECIFIED ->
                    "Offline map resources are not ready."
            }

        /**
         * 消息含 `STYLE_NOT_CACHED` 时以 [StyleNotCached] 表示。
         */
        @JvmStatic
        fun from(throwable: Throwable): OfflineRegionError =
            when (throwable) {
                is OfflineRegionError -> throwable
                else -> {
                    // A null message becomes empty and matches no keyword, so it ends in
                    // Unknown("Unknown offline error.").
                    val msg = throwable.message.orEmpty().trim()
                    // The first matching keyword wins. For example, "glyph storage failed" becomes
                    // StyleNotCached(GLYPH), not Storage, and a message with both glyph and
                    // STYLE_NOT_CACHED gets reason GLYPH.
                    when {
                        msg.contains("glyph", ignoreCase = true) ->
                            StyleNotCached(StyleNotReadyReason.GLYPH, msg.ifBlank { defaultMessage(StyleNotReadyReason.GLYPH) })
                        msg.contains(
                            "STYLE_NOT_CACHED",
                            ignoreCase = true,
                        ) ->
                            StyleNotCached(StyleNotReadyReason.AMBIENT, msg.ifBlank { defaultMessage(StyleNotReadyReason.AMBIENT) })
                        // Storage, Network and Unknown keep the original throwable as cause, while
                        // StyleNotCached results drop it.
                        msg.contains("storage", ignoreCase = true) ->
                            Storage(msg.ifBlank { "Storage error." }, throwable)
                        // For example, "No internet connection" lands here.
                        msg.contains("network", ignoreCase = true) || msg.contains("internet", ignoreCase = true) ->
                            Network(msg.ifBlank { "Network unavailable." }, throwable)
                        else -> Unknown(msg.ifBlank { "Unknown offline error." }, throwable)
                    }
                }
            }
    }
}
