/*
 * Turns regional database files into a map camera hint. Paths are tried in order: each is opened
 * read-only, the definition JSON of one row of regions is read, and the first path with a
 * four-number bounds array wins. The center is the midpoint of the bounds and the zoom is picked
 * from the latitude span. An error on one path is swallowed and the next is tried; null means no
 * path worked.
 */
package ai.garvevel.maps.regionaloffline.ambient.seeder.warm

import ai.garvevel.maps.geometry.LatLng

import android.database.sqlite.SQLiteDatabase

import org.json.JSONObject

/**
 * Derives a camera center and zoom from the `bounds` stored in a regional database's definition.
 * Zoom is a heuristic based on the latitude span of the bounds.
 */
internal object AmbientWarmRegionCamera {

    data class Hints(val center: LatLng, val zoom: Double)

    fun cameraHintsFromRegionalDbPaths(absoluteDbPaths: List<String>): Hints? {
        for (path in absoluteDbPaths) {
            // An exception on this path counts the same as no hints.
            val h = runCatching { readHintsFromDb(path) }.getOrNull()
            if (h != null) {
                return h
            }
        }
        return null
    }

    private fun readHintsFromDb(absolutePath: String): Hints? {
        val json = readDefinitionJson(absolutePath) ?: return null
        val root = JSONObject(json)
        if (!root.has("bounds")) {
            return null
        }
        val bounds = root.optJSONArray("bounds") ?: return null
        // Values are read as minLat, minLng, maxLat, maxLng.
        if (bounds.length() != 4) {
            return null
        }
        val minLat = bounds.getDouble(0)
        val minLng = bounds.getDouble(1)
        val maxLat = bounds.getDouble(2)
        val maxLng = bounds.getDouble(3)
        val center = LatLng(
            (minLat + maxLat) / 2.0,
            (minLng + maxLng) / 2.0,
        )
        // abs accepts bounds in either order, and the floor keeps the span above zero. Example:
        // bounds 45,5,47,10 give center (46, 7.5) and span 2, which is not over 2, so zoom is 8.5.
        val spanDeg = kotlin.math.abs(minLat - maxLat).coerceAtLeast(1e-6)
        // Every branch lies between 4.5 and 13, so coerceIn leaves these values unchanged.
        val zoom = when {
            spanDeg > 12 -> 4.5
            spanDeg > 8 -> 5.5
            spanDeg > 4 -> 6.5
            spanDeg > 2 -> 7.0
            spanDeg > 0.5 -> 8.5
            spanDeg > 0.15 -> 10.0
            spanDeg > 0.04 -> 11.5
            else -> 13.0
        }.coerceIn(4.0, 14.0)
        return Hints(center, zoom)
    }

    private fun readDefinitionJson(absolutePath: String): String? {
        // A database that cannot be opened throws, and the caller's runCatching catches it.
        val db = SQLiteDatabase.openDatabase(absolutePath, null, SQLiteDatabase.OPEN_READONLY)
            ?: return null
        return db.use {
            // A missing regions table makes rawQuery throw, which becomes null here.
            val c = runCatching {
                it.rawQuery("SELECT definition FROM regions LIMIT 1", null)
            }.getOrNull() ?: return@use null
            c.use { cur ->
                if (!cur.moveToFirst()) {
                    null
                } else {
                    cur.getString(0)
                }
            }
        }
    }
}
