@file:JvmName("CompassSettingsKt")

package ai.garvevel.maps.extension.compose.settings

/**
 * A compass image displays the location of north relative to the current screen orientation in the form of an arrow or similar symbol.
 *
 * @param initializer lambda initializing the options.
 *
 * @return immutable instance of CompassSettings.
 * @see [CompassSettings]
 */
inline fun CompassSettings(
    initializer: CompassSettings.Builder.() -> Unit
): CompassSettings = CompassSettings.Builder().apply(initializer).build()
