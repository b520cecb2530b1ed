/*
 * Applies a LogoSettings value to the node's map UI settings: margins, enabled state, gravity and,
 * when one is given, a logo resource, with the enabled flag written once more at the end.
 */
package ai.garvevel.maps.extension.compose.internal

import ai.garvevel.maps.extension.compose.settings.LogoSettings

internal object GarveVelMapLogoSetter : (MapPropertiesNode, LogoSettings) -> Unit {
    override fun invoke(node: MapPropertiesNode, settings: LogoSettings) {
        node.nbMap.uiSettings.setLogoMargins(
            settings.marginLeft,
            settings.marginTop,
            settings.marginRight,
            settings.marginBottom
        )
        node.nbMap.uiSettings.isLogoEnabled = settings.enabled
        node.nbMap.uiSettings.logoGravity = settings.position
        // A null logoResourceId skips the call, so the map keeps whatever logo resource it already
        // uses.
        settings.logoResourceId?.let {
            node.nbMap.uiSettings.setLogoResourceId(it)
        }
        node.nbMap.uiSettings.isLogoEnabled = settings.enabled

    }
}
