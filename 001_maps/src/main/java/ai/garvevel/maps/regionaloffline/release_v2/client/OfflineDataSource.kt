/*
 * Maps tile providers to stable integer ids. A provider can be resolved from a stored id or from a
 * tile server, including the one the SDK currently uses.
 */
package ai.garvevel.maps.regionaloffline.release_v2.client

import ai.garvevel.maps.Garvevel
import ai.garvevel.maps.style.NGLWellKnownTileServer

/**
 * Provider for [OfflineInstalledRegion.dataSource].
 */
enum class OfflineDataSource(val id: Int) {
  TOMTOM(1),
  MAP_TILER(2);

  companion object {
    /**
     * Any id other than 1 or 2 throws instead of falling back to a default.
     */
    fun fromId(id: Int): OfflineDataSource =
      entries.firstOrNull { it.id == id }
        ?: throw IllegalArgumentException("Unknown OfflineDataSource id=$id")

    fun fromTileServer(tileServer: NGLWellKnownTileServer): OfflineDataSource {
      return when (tileServer) {
        NGLWellKnownTileServer.NGLTomTom -> TOMTOM
        NGLWellKnownTileServer.NGLMapTiler -> MAP_TILER
        else -> throw IllegalArgumentException("Unsupported tile server: $tileServer")
      }
    }

    /**
     * Reads the active tile server on every call, so it throws whenever that server is neither
     * TomTom nor MapTiler.
     */
    fun current(): OfflineDataSource = fromTileServer(Garvevel.getWellKnownTileServer())
  }
}
