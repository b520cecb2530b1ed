/*
 * Decides, from the URI of the style currently loaded on the map, whether offline preview can go
 * ahead. It returns Ready with the catalog style name, or AmbientNotReady with a message for the
 * host.
 */
package ai.garvevel.maps.regionaloffline.release.preview

import ai.garvevel.maps.core.GarvevelMap
import ai.garvevel.maps.regionaloffline.release.resources.PreviewResourceReadiness
import ai.garvevel.maps.regionaloffline.release.resources.PreviewStyleCatalog

import android.content.Context

/**
 * Resolves which Garvevel preview style may be used with offline ambient tiles.
 * Host apps load **Bright** or **Dark** via [GarvevelMap.setStyle]; the SDK does not call setStyle.
 */
internal object PreviewStyleResolver {

    sealed class Outcome {
        data class Ready(val styleName: String) : Outcome()
        data class AmbientNotReady(val message: String) : Outcome()
    }

    fun resolve(
        context: Context,
        map: GarvevelMap?,
        dataSourceId: Int
    ): Outcome {
        // A null map, or a style with no URI, gives a null activeUri, which falls through to the
        // final setStyle message.
        val activeUri = map?.getStyle()?.uri
        val activeName = PreviewStyleCatalog.nameForUri(activeUri)
        if (activeName != null) {
            return if (PreviewResourceReadiness.isStyleAmbientReady(context, activeName, dataSourceId)) {
                Outcome.Ready(activeName)
            } else {
                Outcome.AmbientNotReady("Preview style $activeName is not cached for offline use.")
            }
        }
        // This message covers a loaded URI that is outside the catalog; a catalog URI with no name
        // falls through to the last message.
        if (activeUri != null && !PreviewStyleCatalog.isCatalogUri(activeUri)) {
            return Outcome.AmbientNotReady("Load a preview map style (Bright or Dark) before enabling offline preview.")
        }
        return Outcome.AmbientNotReady(
            "Load a preview map style (Bright or Dark) with map.setStyle before bindPreview."
        )
    }
}
