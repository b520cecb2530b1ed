/*
 * Holds mutable scale bar dimensions as floats and scales them by a pixel ratio in place.
 * applyPixelRatio multiplies only the four margins, while defaultScaleBarSettings multiplies all
 * nine fields by the display density.
 */
package ai.garvevel.maps.extension.compose.settings

import android.content.Context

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
     * Multiplies in place, so repeated calls compound: marginLeft 8f with ratio 2f becomes 16f,
     * then 32f on a second call.
     */
    fun applyPixelRatio(pixelRatio: Float) {
        marginLeft *= pixelRatio
        marginTop *= pixelRatio
        marginRight *= pixelRatio
        marginBottom *= pixelRatio
    }

    internal companion object {
        /**
         * Returns an instance with every field at 0f and no pixel ratio applied.
         */
        fun create(): ScaleBarSettings {
            return ScaleBarSettings()
        }
    }
}

/**
 * When no ratio is passed, the display density of the given context's resources is used.
 */
internal fun defaultScaleBarSettings(
    context: Context,
    pixelRatio: Float = context.resources.displayMetrics.density
): ScaleBarSettings {
    val settings = ScaleBarSettings(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
    // apply mutates the same object that is returned below, so no copy is made.
    settings.apply {
        marginLeft *= pixelRatio
        marginTop *= pixelRatio
        marginRight *= pixelRatio
        marginBottom *= pixelRatio
        borderWidth *= pixelRatio
        height *= pixelRatio

        textBarMargin *= pixelRatio
        textBorderWidth *= pixelRatio
        textSize *= pixelRatio
    }
    return settings
}
