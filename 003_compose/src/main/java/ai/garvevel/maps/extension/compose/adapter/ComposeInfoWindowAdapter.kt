package ai.garvevel.maps.extension.compose.adapter

import ai.garvevel.maps.annotations.Marker
import ai.garvevel.maps.core.GarvevelMap
import ai.garvevel.maps.extension.compose.overlay.MarkerNode

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Space
import android.widget.TextView

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.ui.platform.ComposeView

/**
 * Bridges the map's info window requests to composable content held by the matching MarkerNode,
 * looked up through markerNodeFinder.
 */
class ComposeInfoWindowAdapter(
    private val mapContext: Context,
    private val markerNodeFinder: (Marker) -> MarkerNode?
) : GarvevelMap.InfoWindowAdapter {

    private fun getDefaultInfoTextView(context: Context, content: String): TextView {
        return TextView(context).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            isSingleLine = true
            setTextColor(Color.BLACK)
            text = content
        }
    }

    private fun applyAndRemove(
        fromInfoWindow: Boolean,
        parentContext: CompositionContext,
        content: @Composable () -> Unit
    ): ViewGroup = FrameLayout(mapContext).apply {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Info windows get a transparent background so only the composable's own drawing shows.
        if (fromInfoWindow) {
            setBackgroundColor(Color.TRANSPARENT)
        }

        addView(ComposeView(mapContext).apply {
            setParentCompositionContext(parentContext)
            setContent(content)
        })
    }

    override fun getInfoWindow(marker: Marker): View? {
        val markerNode = markerNodeFinder(marker)
        // An unmatched marker gets an empty Space rather than null.
        if (markerNode == null) {
            return Space(mapContext)
        }
        // Captured in a local so the lambda below invokes the same value that was null-checked.
        val infoWindow = markerNode.infoWindow
        if (markerNode.infoWindow != null) {
            return applyAndRemove(true, markerNode.compositionContext) {
                infoWindow!!.invoke(marker)
            }
        }

        // Null when the node has no infoWindow content.
        return null
    }
}
