@file:JvmName("LogoSettingsKt")

package ai.garvevel.maps.extension.compose.settings

/**
 * Construct a [LogoSettings] with the given [initializer].
 */
public inline fun LogoSettings(initializer: LogoSettings.Builder.() -> Unit): LogoSettings {
    // Starts from the Builder defaults, so the initializer only needs to set the fields that
    // differ.
    val builder = LogoSettings.Builder()
    return builder.apply(initializer).build()
}
