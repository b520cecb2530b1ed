/*
 * Applies one CompassSettings value to the map's UI settings as a function object that takes a
 * MapPropertiesNode, setting margins first, then visibility, north fading, an optional image and
 * finally gravity.
 */
package ai.garvevel.maps.extension.compose.internal

import ai.garvevel.maps.extension.compose.settings.CompassSettings

internal object GarveVelMapCompassSetter : (MapPropertiesNode, CompassSettings) -> Unit {
    override fun invoke(node: MapPropertiesNode, settings: CompassSettings) {
        node.nbMap.uiSettings.setCompassMargins(
            settings.marginLeft,
            settings.marginTop,
            settings.marginRight,
            settings.marginBottom
        )
        node.nbMap.uiSettings.isCompassEnabled = settings.enabled
        node.nbMap.uiSettings.isCompassFadeFacingNorth = settings.compassFadeFacingNorth
        // A null drawable makes no call, so whatever compass image the map already has stays in
        // place.
        if (settings.drawable != null) {
            node.nbMap.uiSettings.setCompassImage(settings.drawable!!)
        }
        node.nbMap.uiSettings.compassGravity = settings.position
    }
}
