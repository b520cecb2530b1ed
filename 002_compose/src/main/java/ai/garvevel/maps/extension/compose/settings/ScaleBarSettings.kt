package ai.garvevel.maps.extension.compose.settings

/**
 * Settings for the scale bar on the map.
 */
public class ScaleBarSettings internal constructor(
    public var marginLeft: Float = 0f,
    public var marginTop: Float = 0f,
    public var marginRight: Float = 0f,
    public var marginBottom: Float = 0f,
    public var borderWidth: Float = 0f,
    public var height: Float = 0f,
    public var textBarMargin: Float = 0f,
    public var textBorderWidth: Float = 0f,
    public var textSize: Float = 0f,
) {

    /**
     * Scales only the four margins; calling it twice multiplies them by the ratio twice.
     */
    fun applyPixelRatio(pixelRatio: Float) {
        marginLeft *= pixelRatio
        marginTop *= pixelRatio
        marginRight *= pixelRatio
        marginBottom *= pixelRatio
    }

    internal companion object {
        /**
         * Returns settings with every field at 0f.
         */
        fun create(): ScaleBarSettings {
            return ScaleBarSettings()
        }
    }
}
