/*
 * Builds a map with compass, logo and gesture settings, a marker with an info window, a polyline
 * and a polygon. It then prints what the map holds and what clicks on each reach. The host
 * composes the content and runs the looper in its constructor, so the map from GarveVelMapEffect
 * is ready once the host exists. Clicks go through the map object, and each callback prints a
 * line. The Boolean a listener returns is what the map's click call returns and what is printed as
 * "consumed".
 */
package ai.garvevel.maps.extension.compose

import ai.garvevel.maps.core.GarvevelMap
import ai.garvevel.maps.extension.compose.model.MapClickListeners
import ai.garvevel.maps.extension.compose.overlay.MarkerInfoWindow
import ai.garvevel.maps.extension.compose.overlay.Polygon
import ai.garvevel.maps.extension.compose.overlay.Polyline
import ai.garvevel.maps.extension.compose.overlay.rememberMarkerState
import ai.garvevel.maps.extension.compose.settings.CompassSettings
import ai.garvevel.maps.extension.compose.settings.GesturesSettings
import ai.garvevel.maps.extension.compose.settings.LogoSettings
import ai.garvevel.maps.geometry.LatLng
import android.view.Gravity
import androidx.compose.runtime.SideEffect
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The Compose map extension as an app uses it: a map with compass, logo and gesture settings, a marker
 * with an info window, a polyline and a polygon. Prints what the map engine received and what a
 * click on each reached.
 */
@RunWith(RobolectricTestRunner::class)
class ComposeMapExample {

    @Test
    fun showMap() {
        // GarveVelMapEffect fills this during composition; it stays null until the host has
        // settled.
        var map: GarvevelMap? = null
        val route = listOf(LatLng(1.2800, 103.8500), LatLng(1.2900, 103.8600), LatLng(1.3000, 103.8500))
        val park = listOf(LatLng(1.2790, 103.8620), LatLng(1.2830, 103.8680), LatLng(1.2760, 103.8700))
        val host = ComposeMapHost {
            GarveVelMap(
                mapClickListeners = MapClickListeners().apply {
                    // Returning true makes the map click print as consumed.
                    onMapClick = { println("map click callback: ${it.latitude}, ${it.longitude}"); true }
                },
                compassSettings = CompassSettings { position = Gravity.TOP or Gravity.START; compassFadeFacingNorth = false },
                logoSettings = LogoSettings { position = Gravity.BOTTOM or Gravity.END },
                gesturesSettings = GesturesSettings(rotateGesturesEnabled = false, tiltGesturesEnabled = false)
            ) {
                // The trailing lambda is the info window content, and its SideEffect prints once
                // that content is composed.
                MarkerInfoWindow(
                    state = rememberMarkerState(position = LatLng(1.2834, 103.8607)),
                    title = "Harbour",
                    snippet = "pier 3",
                    onClick = { println("marker click callback: ${it.title}"); false },
                    onInfoWindowClick = { println("info window click callback: ${it.title}"); true }
                ) { marker -> SideEffect { println("info window content composed for: ${marker.title}") } }
                Polyline(points = route, onClick = { println("polyline click callback: ${it.points.size} points") })
                Polygon(points = park, onClick = { println("polygon click callback: ${it.points.size} points") })
                GarveVelMapEffect(Unit) { _, nbMap -> map = nbMap }
            }
        }
        // This is safe because ComposeMapHost settles in its constructor, by which time the effect
        // has run.
        val nbMap = map!!
        val ui = nbMap.uiSettings
        println("style: ${nbMap.style.uri}")
        println("compass: enabled=${ui.isCompassEnabled} gravity=${ui.compassGravity} fadeFacingNorth=${ui.isCompassFadeFacingNorth}")
        println("logo: enabled=${ui.isLogoEnabled} gravity=${ui.logoGravity}")
        println("gestures: zoom=${ui.isZoomGesturesEnabled} scroll=${ui.isScrollGesturesEnabled} rotate=${ui.isRotateGesturesEnabled} tilt=${ui.isTiltGesturesEnabled}")
        nbMap.markers.forEach { println("marker: ${it.title} / ${it.snippet} at ${it.position.latitude}, ${it.position.longitude}") }
        nbMap.polylines.forEach { line -> println("polyline: ${line.points.map { "${it.latitude},${it.longitude}" }}") }
        nbMap.polygons.forEach { area -> println("polygon: ${area.points.map { "${it.latitude},${it.longitude}" }}") }

        // The content adds exactly one marker, so single does not throw.
        val marker = nbMap.markers.single()
        println("marker click consumed: ${nbMap.click(marker)}")
        // Selecting the marker and then settling lets the info window content compose and print.
        nbMap.selectMarker(marker)
        host.settle()
        println("info window click consumed: ${nbMap.clickInfoWindow(marker)}")
        // These clicks return nothing printed here; only their callbacks print.
        nbMap.click(nbMap.polylines.single())
        nbMap.click(nbMap.polygons.single())
        // This point is not on any overlay, so the map click listener handles it.
        println("map click consumed: ${nbMap.click(LatLng(1.29, 103.85))}")
        // Closing disposes the composition and destroys the activity.
        host.close()
    }
}
