package ai.garvevel.maps.offline

import ai.garvevel.maps.camera.CameraPosition
import ai.garvevel.maps.core.MapView
import ai.garvevel.maps.core.GarvevelMap
import ai.garvevel.maps.core.Style
import ai.garvevel.maps.regionaloffline.RegionalOfflineDbCamera
import ai.garvevel.maps.regionaloffline.RegionalOfflineTileRuntime

import android.content.Context

import kotlin.coroutines.resume

import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine

import kotlin.jvm.internal.Ref

internal suspend fun warmGlyphsForDownloadedRegionOnMain(
    warmedMap: Ref.ObjectRef<GarvevelMap?>,
    hints: RegionalOfflineDbCamera.Hints?,
    context: Context,
    paths: List<String>,
    mapView: MapView,
    styleUri: String,
) {
    // Completes once the offline tile paths are registered and the map is ready; the warmed map is
    // then published to the caller through warmedMap.
    val map = suspendCancellableCoroutine<GarvevelMap> { cont ->
        RegionalOfflineTileRuntime.register(context, paths) {
            mapView.getMapAsync { m -> cont.resume(m) }
        }
    }
    warmedMap.element = map
    // Fetches are restricted to the cache and prefetch zoom delta set to zero, so the warm touches
    // only downloaded data.
    map.setRegionalOfflineTileFetchCacheOnly(true)
    map.setPrefetchZoomDelta(0)
    suspendCancellableCoroutine<Unit> { cont ->
        map.setStyle(
            Style.Builder().fromUri(styleUri),
        ) { cont.resume(Unit) }
    }
    hints?.let { h ->
        map.setCameraPosition(
            CameraPosition.Builder().target(h.center).zoom(h.zoom).build(),
        )
    }
    // A fixed three-second pause after the camera move, with or without hints.
    delay(3000)
}
