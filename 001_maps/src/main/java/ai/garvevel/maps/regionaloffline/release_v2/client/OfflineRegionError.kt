/*
 * Turns any failure from offline-region work into one of a closed set of typed errors, each with a
 * fixed errorCode string that callers can switch on. The from entry point returns an existing
 * OfflineRegionError unchanged and sends ambient import failures to fromAmbientImport. Otherwise
 * it first scans the throwable for connectivity exceptions, then falls back to keyword matching on
 * its trimmed message. The message checks run in a fixed order: glyph, STYLE_NOT_CACHED, storage,
 * network or HTTP prefix, and finally Unknown. StyleNotCached takes its default user-facing text
 * from its reason through defaultMessage.
 */
package ai.garvevel.maps.regionaloffline.release_v2.client

import ai.garvevel.maps.regionaloffline.ambient.bundle.AmbientResourceImporter
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

sealed class OfflineRegionError(
    override val message: String,
    override val cause: Throwable? = null
) : Exception(message, cause) {

    /**
     * Each subclass sets this from its companion CODE constant, so the code can also be compared
     * without an instance.
     */
    abstract val errorCode: String

    class Network(message: String, cause: Throwable? = null) : OfflineRegionError(message, cause) {
        override val errorCode: String = CODE

        companion object {
            const val CODE: String = "NETWORK"
        }
    }

    class Storage(message: String, cause: Throwable? = null) : OfflineRegionError(message, cause) {
        override val errorCode: String = CODE

        companion object {
            const val CODE: String = "STORAGE"
        }
    }

    class NoInstalledRegions(
        message: String = "No regional tile databases installed."
    ) : OfflineRegionError(message) {
        override val errorCode: String = CODE

        companion object {
            const val CODE: String = "NO_INSTALLED_REGIONS"
        }
    }

    /**
     * The default message is computed from reason, so StyleNotCached(StyleNotReadyReason.GLYPH)
     * gets the glyph text unless a message is passed in.
     */
    class StyleNotCached(
        val reason: StyleNotReadyReason = StyleNotReadyReason.UNSPECIFIED,
        message: String = defaultMessage(reason)
    ) : OfflineRegionError(message) {
        override val errorCode: String = CODE

        companion object {
            const val CODE: String = "STYLE_NOT_CACHED"
        }
    }

    class Unknown(message: String, cause: Throwable? = null) : OfflineRegionError(message, cause) {
        override val errorCode: String = CODE

        companion object {
            const val CODE: String = "UNKNOWN"
        }
    }

    /** Why style resources are not ready. */
    enum class StyleNotReadyReason {
        /** Missing ambient resources. */
        AMBIENT,

        /** Missing glyph resources. */
        GLYPH,

        /** Display style not warmed. */
        DISPLAY_WARM,

        UNSPECIFIED,
    }

    companion object {
        const val NETWORK_UNAVAILABLE_MESSAGE =
            "Network unavailable. Connect to the internet and try again."

        const val REGION_DETAIL_FAILED_MESSAGE =
            "Could not load region information. Check your connection and try again."

        const val STORAGE_INSUFFICIENT_MESSAGE =
            "Not enough storage space for this download."

        /**
         * GLYPH and DISPLAY_WARM share one text. The when covers every enum value, so adding a
         * reason needs a new branch here.
         */
        private fun defaultMessage(reason: StyleNotReadyReason): String =
            when (reason) {
                StyleNotReadyReason.AMBIENT ->
                    "Preview map styles are not cached. Connect and open the download list while online."
                StyleNotReadyReason.GLYPH, StyleNotReadyReason.DISPLAY_WARM ->
                    "Preview map resources are not ready. Connect and open the download list while online."
                StyleNotReadyReason.UNSPECIFIED ->
                    "Offline map resources are not ready."
            }

        @JvmStatic
        fun from(throwable: Throwable): OfflineRegionError {
            if (throwable is OfflineRegionError) {
                return throwable
            }
            if (throwable is AmbientResourceImporter.AmbientImportException) {
                return fromAmbientImport(throwable)
            }
            // Look through the throwable, its suppressed exceptions and its cause chain
            val connectivityCause =
                (sequenceOf<Throwable?>(throwable, *throwable.suppressed) +
                    generateSequence(throwable.cause) { it.cause })
                    .filterNotNull()
                    .firstOrNull { isConnectivityFailure(it) }
            // The wrapped cause is the original throwable, not the inner match, so the whole chain
            // stays available.
            if (connectivityCause != null) {
                return Network(NETWORK_UNAVAILABLE_MESSAGE, throwable)
            }
            // A null message becomes an empty string, which matches no keyword and ends in
            // Unknown.
            val message = throwable.message?.trim().orEmpty()
            return when {
                // Order matters here: a message containing both "glyph" and "network" becomes
                // StyleNotCached, not Network.
                message.contains("glyph", ignoreCase = true) ->
                    StyleNotCached(StyleNotReadyReason.GLYPH, message.ifBlank {
                        defaultMessage(StyleNotReadyReason.GLYPH)
                    })
                message.contains("STYLE_NOT_CACHED", ignoreCase = true) ->
                    StyleNotCached(StyleNotReadyReason.AMBIENT, message.ifBlank {
                        defaultMessage(StyleNotReadyReason.AMBIENT)
                    })
                // This check runs before the network check, so "need 5 MB, 2 MB available" becomes
                // Storage. The original text is replaced by a fixed message, but the throwable is
                // kept as cause.
                isStorageFailure(message) ->
                    Storage(STORAGE_INSUFFICIENT_MESSAGE, throwable)
                // "HTTP 500" maps to Network with REGION_DETAIL_FAILED_MESSAGE, and "Failed to
                // connect" maps to NETWORK_UNAVAILABLE_MESSAGE. The prefix must start the message
                // and include the space.
                isNetworkMessage(message) || message.startsWith("HTTP ", ignoreCase = true) ->
                    Network(
                        if (message.startsWith("HTTP ", ignoreCase = true)) {
                            REGION_DETAIL_FAILED_MESSAGE
                        } else {
                            NETWORK_UNAVAILABLE_MESSAGE
                        },
                        throwable
                    )
                else ->
                    Unknown(REGION_DETAIL_FAILED_MESSAGE, throwable)
            }
        }

        private fun fromAmbientImport(error: AmbientResourceImporter.AmbientImportException): OfflineRegionError {
            val message = error.message.orEmpty()
            // An errorCode containing FETCH in any case counts as a network failure, even when the
            // message itself has no network keyword.
            if (error.errorCode.contains("FETCH", ignoreCase = true) ||
                isNetworkMessage(message)
            ) {
                return Network(NETWORK_UNAVAILABLE_MESSAGE, error)
            }
            // Every other ambient import failure is reported as uncached ambient styles, and the
            // original exception is not attached.
            return StyleNotCached(
                StyleNotReadyReason.AMBIENT,
                defaultMessage(StyleNotReadyReason.AMBIENT)
            )
        }

        /**
         * Host, connect, timeout and TLS exceptions count outright. Other IOExceptions count only
         * when their message passes isNetworkMessage, and non-IO throwables never count.
         */
        private fun isConnectivityFailure(throwable: Throwable): Boolean =
            when (throwable) {
                is UnknownHostException,
                is ConnectException,
                is SocketTimeoutException,
                is SSLException -> true
                is IOException ->
                    isNetworkMessage(throwable.message.orEmpty())
                else -> false
            }

        /**
         * All checks are case-insensitive substring matches, so "Read timeout" and "no internet"
         * both qualify.
         */
        private fun isNetworkMessage(message: String): Boolean {
            return message.contains("NETWORK_UNAVAILABLE", ignoreCase = true) ||
                message.contains("network", ignoreCase = true) ||
                message.contains("internet", ignoreCase = true) ||
                message.contains("Unable to resolve host", ignoreCase = true) ||
                message.contains("Failed to connect", ignoreCase = true) ||
                message.contains("timeout", ignoreCase = true)
        }

        /**
         * && binds tighter than ||, so this reads as storage, or both need and available. The
         * trailing space in "need " means "needed" does not match.
         */
        private fun isStorageFailure(message: String): Boolean =
            message.contains("storage", ignoreCase = true) ||
                message.contains("need ", ignoreCase = true) && message.contains("available", ignoreCase = true)
    }
}
