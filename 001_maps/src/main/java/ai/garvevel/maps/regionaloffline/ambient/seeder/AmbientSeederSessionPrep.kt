/*
 * Only the TOMTOM and NB_MAP_TILE ids are accepted; for any other id both public methods throw
 * before they change anything. alignTileServer only switches the server, while prepare also evicts
 * the catalogued style entries and logs the outcome.
 */
package ai.garvevel.maps.regionaloffline.ambient.seeder

import ai.garvevel.maps.Garvevel
import ai.garvevel.maps.regionaloffline.ambient.cache.AmbientStyleCache
import ai.garvevel.maps.regionaloffline.ambient.catalog.AmbientResourceCatalog
import ai.garvevel.maps.style.NGLWellKnownTileServer

import android.content.Context

import timber.log.Timber
import ai.garvevel.maps.regionaloffline.ambient.catalog.AmbientDataSource

/**
 * Points the SDK at the tile server of a data source and drops the cached style
 * resources tracked in [AmbientResourceCatalog.styleEntries] for it.
 */
object AmbientSeederSessionPrep {
    private const val TAG = "AmbientCacheSeeder"

    /**
     * Returns without doing anything when no SDK instance exists, so calling it before setup has
     * no effect.
     */
    fun alignTileServer(dataSourceId: Int) {
        if (!Garvevel.hasInstance()) return
        Garvevel.setTileServer(tileServerFor(dataSourceId))
    }

    fun prepare(context: Context, dataSourceId: Int) {
        val tileServer = tileServerFor(dataSourceId)
        // Unlike alignTileServer, this call has no instance check and goes ahead whether or not an
        // SDK instance exists.
        Garvevel.setTileServer(tileServer)
        AmbientResourceCatalog.styleEntries(dataSourceId).forEach { entry ->
            AmbientStyleCache.removeCachedResource(context, entry.cacheKey)
        }
        // The logged clearedStyles value comes from reading the catalog a second time, so it is
        // the number of catalogued entries, not the number of removals that took effect.
        Timber.tag(TAG).i(
            "session prep ds=%d tileServer=%s clearedStyles=%d",
            dataSourceId,
            tileServer.name,
            AmbientResourceCatalog.styleEntries(dataSourceId).size,
        )
    }

    /**
     * error() throws IllegalStateException for an unknown id, which stops prepare before any cache
     * entry is removed.
     */
    private fun tileServerFor(dataSourceId: Int) = when (dataSourceId) {
        AmbientDataSource.TOMTOM -> NGLWellKnownTileServer.NGLTomTom
        AmbientDataSource.NB_MAP_TILE -> NGLWellKnownTileServer.NGLMapTiler
        else -> error("unsupported dataSourceId=$dataSourceId")
    }
}
