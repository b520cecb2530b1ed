@file:JvmName("ScaleBarSettingsKt")

package ai.garvevel.maps.extension.compose.settings

import android.content.Context

/**
 * pixelRatio defaults to the display density, so 0f values stay 0f while, for example, 8f at
 * density 2.5 becomes 20f.
 */
internal fun defaultScaleBarSettings(
    context: Context,
    pixelRatio: Float = context.resources.displayMetrics.density
): ScaleBarSettings {
    // Every field starts at 0f, so the scaling below leaves them all at 0f whatever pixelRatio is.
    val settings = ScaleBarSettings(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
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
