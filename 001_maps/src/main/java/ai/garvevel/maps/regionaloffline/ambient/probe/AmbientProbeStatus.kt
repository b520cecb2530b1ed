/*
 * Groups seven readiness flags from one probe; seedReady is derived from them rather than stored.
 */
package ai.garvevel.maps.regionaloffline.ambient.probe

/**
 * Composite ambient pack **discovery** signals.
 */
data class AmbientProbeStatus(
    val ambientReady: Boolean,
    val tileJsonReady: Boolean,
    val glyphComplete: Boolean,
    val spritesReady: Boolean,
    val downloadReady: Boolean,
    val stylesReady: Boolean,
    val urlsValid: Boolean,
) {
    /**
     * True only when the download, glyph, sprite and URL checks all pass.
     */
    val seedReady: Boolean
        get() = downloadReady && glyphComplete && spritesReady && urlsValid
}
