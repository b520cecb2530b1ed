@file:JvmName("AttributionSettingsKt")

package ai.garvevel.maps.extension.compose.settings

/**
 * An attribution icon is used to provide information about the map data's provider
 * and allows you to modify the default settings.
 *
 * @param initializer lambda initializing the options.
 *
 * @return immutable instance of AttributionSettings.
 * @see [AttributionSettings]
 */
inline fun AttributionSettings(
    initializer: AttributionSettings.Builder.() -> Unit
): AttributionSettings = AttributionSettings.Builder().apply(initializer).build()
