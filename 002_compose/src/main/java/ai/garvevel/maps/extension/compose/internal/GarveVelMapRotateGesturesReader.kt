package ai.garvevel.maps.extension.compose.internal

import ai.garvevel.maps.extension.compose.settings.GesturesSettings

/**
 * Reads rotate gesture state from the map but applies none of the GesturesSettings passed in.
 */
internal object GarveVelMapRotateGesturesReader : (MapPropertiesNode, GesturesSettings) -> Unit {
    override fun invoke(node: MapPropertiesNode, settings: GesturesSettings) {
        // Only reads the current flag; nothing is applied here
        node.nbMap.uiSettings.isRotateGesturesEnabled
    }
}
