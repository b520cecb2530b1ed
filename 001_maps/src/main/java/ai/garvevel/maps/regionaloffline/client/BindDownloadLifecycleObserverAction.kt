package ai.garvevel.maps.regionaloffline.client

import ai.garvevel.maps.core.MapView

/**
 * Binding only prepares the map view's styles for later downloads.
 */
internal suspend fun LegacyRegionalOfflineClient.bindDownloadLifecycleObserverAction(mapView: MapView) {
    prepareStylesForDownload(mapView)
}
