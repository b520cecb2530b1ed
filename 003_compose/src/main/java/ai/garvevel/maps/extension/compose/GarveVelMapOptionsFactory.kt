/*
 * Function object that builds GarvevelMapOptions from a Context via createFromAttributes, usable
 * wherever a (Context) -> GarvevelMapOptions is expected.
 */
package ai.garvevel.maps.extension.compose

import ai.garvevel.maps.core.GarvevelMapOptions
import android.content.Context

internal object GarveVelMapOptionsFactory : (Context) -> GarvevelMapOptions {
    override fun invoke(context: Context): GarvevelMapOptions =
        GarvevelMapOptions.createFromAttributes(context)
}
