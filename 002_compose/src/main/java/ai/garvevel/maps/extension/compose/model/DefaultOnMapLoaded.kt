/*
 * Default map-loaded callback that receives the Style and does nothing with it.
 */
package ai.garvevel.maps.extension.compose.model

import ai.garvevel.maps.core.Style

internal object DefaultOnMapLoaded : (Style) -> Unit {
    override fun invoke(style: Style) {

    }
}
