/*
 * Map display types, each carrying the integer code held in value.
 */
package ai.garvevel.maps.extension.compose.model

import androidx.compose.runtime.Immutable

@Immutable
enum class MapType(val value: Int) {
    NORMAL(1),
    SATELLITE(2),
    NIGHT(3)
}
