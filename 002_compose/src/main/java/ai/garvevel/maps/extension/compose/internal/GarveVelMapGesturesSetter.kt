/*
 * Copies each gesture flag of a GesturesSettings onto the UI settings of the node's map, one
 * property per flag, with nothing read back or checked. As a (MapPropertiesNode, GesturesSettings)
 * -> Unit object it can be passed wherever such a setter function is expected, and each call
 * rewrites all seven flags.
 */
package ai.garvevel.maps.extension.compose.internal

import ai.garvevel.maps.extension.compose.settings.GesturesSettings

internal object GarveVelMapGesturesSetter : (MapPropertiesNode, GesturesSettings) -> Unit {
    override fun invoke(node: MapPropertiesNode, settings: GesturesSettings) {
        node.nbMap.uiSettings.isRotateGesturesEnabled = settings.rotateGesturesEnabled
        node.nbMap.uiSettings.isTiltGesturesEnabled = settings.tiltGesturesEnabled
        node.nbMap.uiSettings.isZoomGesturesEnabled = settings.zoomGesturesEnabled
        node.nbMap.uiSettings.isHorizontalScrollGesturesEnabled =
            settings.horizontalScrollGesturesEnabled
        node.nbMap.uiSettings.isScrollGesturesEnabled = settings.scrollGesturesEnabled
        node.nbMap.uiSettings.isDoubleTapGesturesEnabled = settings.doubleTapGesturesEnabled
        node.nbMap.uiSettings.isQuickZoomGesturesEnabled = settings.quickZoomGesturesEnabled
    }
}
