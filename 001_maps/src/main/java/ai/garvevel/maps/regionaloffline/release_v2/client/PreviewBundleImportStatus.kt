/*
 * Reports the offline preview bundle import: whether it is ready, whether an ensure is running or
 * waiting for network, and the last error with a recoverable flag. Companion factories build the
 * two error-free states.
 */
package ai.garvevel.maps.regionaloffline.release_v2.client

/**
 * Status for ensuring the offline preview bundle is imported.
 */
data class PreviewBundleImportStatus(
    val previewBundleReady: Boolean,
    val ensuring: Boolean,
    val waitingForNetwork: Boolean,
    val lastErrorCode: String?,
    val lastErrorMessage: String?,
    val recoverable: Boolean,
) {
    @Deprecated(
        message = "Use previewBundleReady — marks CDN preview bundle import, not offline style cache.",
        replaceWith = ReplaceWith("previewBundleReady"),
    )
    val downloadReady: Boolean
        get() = previewBundleReady

    companion object {
        /**
         * Idle and ready differ only in previewBundleReady; both clear the error fields and keep
         * recoverable true.
         */
        fun idle(): PreviewBundleImportStatus =
            PreviewBundleImportStatus(
                previewBundleReady = false,
                ensuring = false,
                waitingForNetwork = false,
                lastErrorCode = null,
                lastErrorMessage = null,
                recoverable = true,
            )

        fun ready(): PreviewBundleImportStatus =
            PreviewBundleImportStatus(
                previewBundleReady = true,
                ensuring = false,
                waitingForNetwork = false,
                lastErrorCode = null,
                lastErrorMessage = null,
                recoverable = true,
            )
    }
}

@Deprecated(
    message = "Renamed to PreviewBundleImportStatus.",
    replaceWith = ReplaceWith("PreviewBundleImportStatus"),
)
/**
 * Same type under the old name, so values pass between old and new code without conversion.
 */
typealias AmbientEnsureStatus = PreviewBundleImportStatus
