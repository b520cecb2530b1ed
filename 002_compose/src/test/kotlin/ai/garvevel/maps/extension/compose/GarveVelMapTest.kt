/*
 * Robolectric tests of GarveVelMap and its marker, polyline and polygon composables. Each test
 * composes content through show or ComposeMapHost, which runs inside a ComponentActivity and
 * settles the main looper, and gets the map and MapView from GarveVelMapEffect. Tests then check
 * the map's ui settings, style, camera and overlays. They drive clicks through the map and check
 * which callbacks ran, and they change mutable state and settle to check recomposition. tearDown
 * closes the host after every test, so every test has to assign host.
 */
package ai.garvevel.maps.extension.compose

import ai.garvevel.maps.annotations.Marker
import ai.garvevel.maps.annotations.Polygon
import ai.garvevel.maps.annotations.Polyline
import ai.garvevel.maps.camera.CameraPosition
import ai.garvevel.maps.core.GarvevelMap
import ai.garvevel.maps.core.MapView
import ai.garvevel.maps.core.Style
import ai.garvevel.maps.extension.compose.model.MapClickListeners
import ai.garvevel.maps.extension.compose.model.MapType
import ai.garvevel.maps.extension.compose.overlay.Marker
import ai.garvevel.maps.extension.compose.overlay.MarkerInfoWindow
import ai.garvevel.maps.extension.compose.overlay.Polygon
import ai.garvevel.maps.extension.compose.overlay.Polyline
import ai.garvevel.maps.extension.compose.overlay.rememberMarkerState
import ai.garvevel.maps.extension.compose.settings.CompassSettings
import ai.garvevel.maps.extension.compose.settings.GesturesSettings
import ai.garvevel.maps.extension.compose.settings.LocationComponentSettings
import ai.garvevel.maps.extension.compose.settings.LogoSettings
import ai.garvevel.maps.extension.compose.viewport.CameraPositionState
import ai.garvevel.maps.geometry.LatLng
import android.Manifest
import android.view.Gravity
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GarveVelMapTest {
    private lateinit var host: ComposeMapHost
    /**
     * GarveVelMapEffect fills these two fields, and JUnit starts each test with a new instance, so
     * they begin null.
     */
    private var mapView: MapView? = null
    private var map: GarvevelMap? = null

    /** Shows content on a GarveVelMap and keeps the MapView and map that GarveVelMapEffect hands over. */
    private fun show(mapComposable: @Composable (@Composable GarveVelMapScope.() -> Unit) -> Unit) {
        host = ComposeMapHost {
            mapComposable {
                GarveVelMapEffect(Unit) { view, nbMap ->
                    mapView = view
                    map = nbMap
                }
            }
        }
    }

    @After
    fun tearDown() {
        // close reads the lateinit host, so a test that never assigns it fails here.
        host.close()
    }

    @Test
    fun showsTheMapWithItsOptions() {
        show { effect ->
            GarveVelMap(
                mapType = MapType.NIGHT,
                compassSettings = CompassSettings { enabled = false; compassFadeFacingNorth = false },
                logoSettings = LogoSettings { position = Gravity.TOP or Gravity.END },
                gesturesSettings = GesturesSettings(rotateGesturesEnabled = false, tiltGesturesEnabled = false, horizontalScrollGesturesEnabled = false),
                content = effect
            )
        }
        val ui = map!!.uiSettings
        assertFalse(ui.isCompassEnabled)
        assertFalse(ui.isCompassFadeFacingNorth)
        assertEquals(Gravity.TOP or Gravity.END, ui.logoGravity)
        assertFalse(ui.isRotateGesturesEnabled)
        assertFalse(ui.isTiltGesturesEnabled)
        assertFalse(ui.isHorizontalScrollGesturesEnabled)
        assertTrue(ui.isZoomGesturesEnabled)
        // NIGHT gives the predefined Dark style.
        assertEquals(Style.getPredefinedStyle("Dark"), map!!.style.uri)
        // The MapView has been attached to a parent view.
        assertNotNull(mapView!!.parent)
    }

    @Test
    fun cameraPositionStateFollowsTheMapCamera() {
        val state = CameraPositionState()
        show { effect -> GarveVelMap(cameraPositionState = state, content = effect) }
        var movingDuringMove = false
        // The listener runs during the move, so it records isMoving while the camera is moving.
        map!!.addOnCameraMoveListener { movingDuringMove = state.isMoving }
        val moved = CameraPosition.Builder().target(LatLng(1.5, 103.8)).zoom(12.0).build()

        map!!.moveCameraByGesture(moved)

        // isMoving was true during the gesture and is false after it, and the state holds the very
        // position object the gesture used.
        assertTrue(movingDuringMove)
        assertFalse(state.isMoving)
        assertSame(moved, state.position)
    }

    @Test
    fun markerWithInfoWindowReachesTheMapAndItsCallbacks() {
        var clicked: Marker? = null
        var infoWindowClicked: Marker? = null
        var shownFor: String? = null
        show { effect ->
            GarveVelMap {
                MarkerInfoWindow(
                    state = rememberMarkerState(position = LatLng(1.3, 103.8)),
                    title = "Harbour",
                    snippet = "pier 3",
                    onClick = { clicked = it; true },
                    onInfoWindowClick = { infoWindowClicked = it; true }
                ) { marker -> SideEffect { shownFor = marker.title } }
                effect()
            }
        }
        val marker = map!!.markers.single()
        assertEquals("Harbour", marker.title)
        assertEquals("pier 3", marker.snippet)
        assertEquals(1.3, marker.position.latitude, 0.0)

        // Both callbacks return true, so both clicks report as consumed.
        assertTrue(map!!.click(marker))
        assertTrue(map!!.clickInfoWindow(marker))
        assertNotNull(map!!.selectMarker(marker))
        // Settling lets the info window content compose and run its SideEffect.
        host.settle()

        assertSame(marker, clicked)
        assertSame(marker, infoWindowClicked)
        assertEquals("Harbour", shownFor)
    }

    @Test
    fun polylineAndPolygonClicksReachTheirCallbacks() {
        var polylineClicked: Polyline? = null
        var polygonClicked: Polygon? = null
        val points = listOf(LatLng(1.0, 103.0), LatLng(1.1, 103.1), LatLng(1.2, 103.0))
        show { effect ->
            GarveVelMap {
                Polyline(points = points, onClick = { polylineClicked = it })
                Polygon(points = points, onClick = { polygonClicked = it })
                effect()
            }
        }
        val polyline = map!!.polylines.single()
        val polygon = map!!.polygons.single()
        // Each overlay keeps all three points it was given.
        assertEquals(3, polyline.points.size)
        assertEquals(3, polygon.points.size)

        map!!.click(polyline)
        map!!.click(polygon)

        assertSame(polyline, polylineClicked)
        assertSame(polygon, polygonClicked)
    }

    @Test
    fun mapClickLongClickAndLoadedReachTheListeners() {
        var clickedAt: LatLng? = null
        var longClickedAt: LatLng? = null
        var loaded: Style? = null
        val listeners = MapClickListeners().apply {
            onMapClick = { clickedAt = it; false }
            onMapLongClick = { longClickedAt = it; true }
            onMapLoaded = { loaded = it }
        }
        show { effect -> GarveVelMap(mapClickListeners = listeners, content = effect) }
        val point = LatLng(1.35, 103.82)

        // onMapClick returned false, so the click reports as not consumed; the long click listener
        // returned true.
        assertFalse(map!!.click(point))
        assertTrue(map!!.longClick(point))

        assertSame(point, clickedAt)
        assertSame(point, longClickedAt)
        // onMapLoaded got the map's own style object.
        assertSame(map!!.style, loaded)
    }

    @Test
    fun locationComponentIsAppliedOnceTheStyleHasLoaded() {
        // Location permission is granted before the map is shown.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The camera and render modes are passed through unchanged and read back below.
        val settings = LocationComponentSettings(enable = true, cameraMode = 24, renderMode = 18)
        show { effect -> GarveVelMap(locationComponentSettings = settings, content = effect) }
        val location = map!!.locationComponent
        assertTrue(location.isLocationComponentActivated)
        assertTrue(location.isLocationComponentEnabled)
        assertEquals(24, location.cameraMode)
        assertEquals(18, location.renderMode)
    }

    @Test
    fun locationComponentStaysOffWithoutLocationPermission() {
        show { effect -> GarveVelMap(locationComponentSettings = LocationComponentSettings(enable = true), content = effect) }
        // Without the permission, the component is activated but not enabled.
        assertTrue(map!!.locationComponent.isLocationComponentActivated)
        assertFalse(map!!.locationComponent.isLocationComponentEnabled)
    }

    @Test
    fun recompositionUpdatesTheMarker() {
        val title = mutableStateOf("first")
        // The state is captured from inside composition so the test can move the marker later.
        lateinit var state: ai.garvevel.maps.extension.compose.overlay.MarkerState
        show { effect ->
            GarveVelMap {
                state = rememberMarkerState(position = LatLng(1.0, 2.0))
                Marker(state = state, title = title.value, snippet = title.value + " snippet")
                effect()
            }
        }
        val marker = map!!.markers.single()

        // Both the title state and the marker position change before a single settle.
        title.value = "second"
        state.position = LatLng(3.0, 4.0)
        host.settle()

        // Recomposition updates the same marker object instead of replacing it.
        assertSame(marker, map!!.markers.single())
        assertEquals("second", marker.title)
        assertEquals("second snippet", marker.snippet)
        assertEquals(3.0, marker.position.latitude, 0.0)
    }

    @Test
    fun overlaysRemovedFromTheCompositionLeaveTheMap() {
        val shown = mutableStateOf(true)
        show { effect ->
            GarveVelMap {
                // Flipping this flag removes all three overlays in one recomposition.
                if (shown.value) {
                    Marker(title = "gone soon")
                    Polyline(points = listOf(LatLng(0.0, 0.0), LatLng(1.0, 1.0)))
                    Polygon(points = listOf(LatLng(0.0, 0.0), LatLng(1.0, 1.0), LatLng(1.0, 0.0)))
                }
                Marker(title = "stays")
                effect()
            }
        }
        // Both markers are on the map while the flag is true.
        assertEquals(2, map!!.markers.size)

        shown.value = false
        host.settle()

        // Only the overlays that left the composition are taken off the map.
        assertEquals(listOf("stays"), map!!.markers.map { it.title })
        assertTrue(map!!.polylines.isEmpty())
        assertTrue(map!!.polygons.isEmpty())
    }

    @Test
    fun aClickOnAnUntitledMarkerRunsItsOwnCallback() {
        val clicks = mutableListOf<String>()
        show { effect ->
            GarveVelMap {
                // Neither marker has a title, so only marker identity tells them apart.
                Marker(onClick = { clicks += "a"; true })
                Marker(onClick = { clicks += "b"; false })
                effect()
            }
        }

        // Clicking the second marker returns its callback's false, and only "b" is recorded.
        assertFalse(map!!.click(map!!.markers[1]))

        assertEquals(listOf("b"), clicks)
    }

    @Test
    fun twoMapsKeepTheirOwnOverlays() {
        val secondShown = mutableStateOf(true)
        val clicks = mutableListOf<String>()
        // Two maps share one host, and only the first one's effect captures map.
        host = ComposeMapHost {
            Column {
                GarveVelMap {
                    Marker(onClick = { clicks += "first"; true })
                    GarveVelMapEffect(Unit) { _, nbMap -> map = nbMap }
                }
                // The second map can be removed from the composition while the first one stays.
                if (secondShown.value) GarveVelMap { Marker(onClick = { clicks += "second"; true }) }
            }
        }

        secondShown.value = false
        host.settle()

        // After the second map is disposed, the first map's marker still reaches its own callback,
        // and only that one.
        assertTrue(map!!.click(map!!.markers.single()))
        assertEquals(listOf("first"), clicks)
    }

    @Test
    fun aCameraPositionStateGivenAPositionIsWhereTheMapStarts() {
        // This position goes to the state's constructor and becomes the map's starting camera.
        val start = CameraPosition.Builder().target(LatLng(1.3, 103.8)).zoom(11.0).build()
        val state = CameraPositionState(start)

        show { effect -> GarveVelMap(cameraPositionState = state, content = effect) }

        // setMap puts the given position on the map's camera and then reads it back, so both hold
        // the same object.
        assertSame(start, map!!.cameraPosition)
        assertSame(start, state.position)
    }
}
