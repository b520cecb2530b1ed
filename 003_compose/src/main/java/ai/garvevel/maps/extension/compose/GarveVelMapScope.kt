/*
 * Stateless receiver for map content lambdas; LayoutScopeMarker blocks implicit use of outer
 * scopes.
 */
package ai.garvevel.maps.extension.compose

import androidx.compose.foundation.layout.LayoutScopeMarker
import androidx.compose.runtime.Immutable

@Immutable
@LayoutScopeMarker
public object GarveVelMapScope
