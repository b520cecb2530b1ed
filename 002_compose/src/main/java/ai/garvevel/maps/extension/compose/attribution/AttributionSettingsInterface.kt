/*
 * Declares the attribution controls a holder exposes: an AttributionSettings snapshot, a
 * builder-based bulk update, and a readable and writable property for each individual setting.
 */
package ai.garvevel.maps.extension.compose.attribution

import ai.garvevel.maps.extension.compose.settings.AttributionSettings

interface AttributionSettingsInterface {
    val settings: AttributionSettings

    fun updateSettings(block: AttributionSettings.Builder.() -> Unit)

    var enabled: Boolean

    var iconColor: Int

    var position: Int

    var marginLeft: Float

    var marginTop: Float

    var marginRight: Float

    var marginBottom: Float

    var clickable: Boolean
}
