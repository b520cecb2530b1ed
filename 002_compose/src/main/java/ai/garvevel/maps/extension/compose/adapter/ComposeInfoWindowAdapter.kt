/*
 * Builds the view the map shows as a marker's info window from the composable content stored on
 * that marker's node. getInfoWindow finds the node through the lookup function passed in. It then
 * places the node's infoWindow lambda in a ComposeView inside a wrap-content FrameLayout. That
 * ComposeView is linked to the node's composition context, so the content joins the composition
 * that created the marker.
 */
package ai.garvevel.maps.extension.compose.adapter

import ai.garvevel.maps.annotations.Marker
import ai.garvevel.maps.core.GarvevelMap
import ai.garvevel.maps.extension.compose.overlay.MarkerNode
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.Space
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.ui.platform.ComposeView

internal class ComposeInfoWindowAdapter(
    private val mapContext: Context,
    private val markerNodeFinder: (Marker) -> MarkerNode?
) : GarvevelMap.InfoWindowAdapter {

    private fun getDefaultInfoTextView(context: Context, title: String): TextView {
        val textView = TextView(context)
        textView.gravity = Gravity.CENTER_HORIZONTAL
        textView.isSingleLine = true
        textView.setTextColor(Color.BLACK)
        textView.text = title
        return textView
    }

    private fun wrapInLayout(infoWindow:Boolean,parentComposition: CompositionContext,
                               content: @Composable () -> Unit): ViewGroup {
        val layout = FrameLayout(mapContext)
        val layoutParams = ViewGroup.LayoutParams(
            WRAP_CONTENT,
            WRAP_CONTENT
        )
        layout.layoutParams = layoutParams

        // Set transparent background
        if(infoWindow){
            layout.setBackgroundColor(Color.TRANSPARENT)
        }

        val composeView = ComposeView(mapContext)
        // Linking to the node's CompositionContext lets the window content read the composition
        // locals and state of the composition that created the marker.
        composeView.setParentCompositionContext(parentComposition)
        composeView.setContent(content)
        layout.addView(composeView)
        return layout
    }

    override fun getInfoWindow(marker: Marker): View? {
        // A marker with no matching node gets an empty Space view, while a node that has no
        // infoWindow content yields null.
        val node = markerNodeFinder.invoke(marker) ?: return  Space(mapContext)
        val infoWindow = node.infoWindow ?: return null
        return wrapInLayout(true,node.compositionContext){
            infoWindow(marker)
        }
    }

}
