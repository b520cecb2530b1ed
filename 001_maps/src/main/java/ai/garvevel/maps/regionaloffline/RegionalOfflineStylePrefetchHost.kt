/*
 * Does nothing and returns Unit; its only content is the deprecation notice that points to the
 * replacement call.
 */
package ai.garvevel.maps.regionaloffline

@Deprecated(
    message = "Legacy Integration v1 only. Use OfflineMapResources.warmFromMapView for Map-first.",
    replaceWith = ReplaceWith("OfflineMapResources.getInstance(context).warmFromMapView(mapView)", "ai.garvevel.maps.offline.OfflineMapResources"),
)
fun regionalOfflineStylePrefetchHostAnnotations() = Unit
