package ai.garvevel.maps.regionaloffline.release.client

import ai.garvevel.maps.core.MapView

private suspend fun ensurePreviewResources(
    client: RegionalOfflineClient,
    mapView: MapView
) {
    // getOrThrow turns a failed result into an exception for the suspending caller.
    client.ensureDownloadPreviewReady(mapView).getOrThrow()
}
