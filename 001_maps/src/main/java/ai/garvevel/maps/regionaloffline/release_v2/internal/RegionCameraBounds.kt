/*
 * Derives map camera targets from offline region SQLite packs by reading the JSON definition
 * stored in the first row of each pack's regions table. Single-region hints come from the first
 * path whose definition parses. They average its bounds corners and take the larger of a zoom from
 * the latitude span and a zoom from the definition's zoom range. Union hints merge the bounds of
 * every readable pack into one envelope. Failures on one path are logged and skipped. Focusing the
 * camera uses the single-region lookup and leaves the map unchanged when nothing resolves.
 */
package ai.garvevel.maps.regionaloffline.release_v2.internal

import ai.garvevel.maps.camera.CameraPosition
import ai.garvevel.maps.core.GarvevelMap
import ai.garvevel.maps.geometry.LatLng
import android.database.sqlite.SQLiteDatabase
import org.json.JSONObject
import timber.log.Timber
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

internal object RegionCameraBounds {

    private const val TAG = "RegionalOfflineDbCam"

    internal data class Hints(
        val center: LatLng,
        val zoom: Double,
    )

    /** Reads `regions.definition` from each path until one yields hints. */
    fun cameraHintsFromRegionalDbPaths(absoluteDbPaths: List<String>): Hints? {
        Timber.tag(TAG).i("cameraHints: dbPathCount=%d", absoluteDbPaths.size)
        /**
         * Paths are tried in list order. A path that throws or yields null is logged and falls
         * through to the next one, so the first usable pack wins.
         */
        for (path in absoluteDbPaths) {
            (runCatching { readHintsFromDb(path) }.onFailure { e ->
                Timber.tag(TAG).w(e, "cameraHints: read failed path=%s", path)
            }.getOrNull())?.let { hints ->
                Timber.tag(TAG)
                    .i(
                        "cameraHints: using path=%s center=(%.6f, %.6f) zoom=%.2f",
                        path,
                        hints.center.latitude,
                        hints.center.longitude,
                        hints.zoom,
                    )
                return hints
            }
            Timber.tag(TAG).w("cameraHints: no usable definition path=%s", path)
        }
        Timber.tag(TAG).w("cameraHints: no hints resolved from all paths")
        return null
    }

    /**
     * Camera fit to all regions: union of each pack's `definition.bounds`, center and zoom from the
     * combined envelope.
     */
    fun cameraHintsUnionFromRegionalDbPaths(absoluteDbPaths: List<String>): Hints? {
        Timber.tag(TAG).i("cameraHintsUnion: dbPathCount=%d", absoluteDbPaths.size)
        // Failing or null reads are dropped, and packs with identical corner values count once;
        // duplicates would not move the envelope, so this only changes the logged pack count.
        val boundsList = absoluteDbPaths.mapNotNull { path ->
            runCatching { readBoundsFromDb(path) }
                .onFailure { Timber.tag(TAG).w(it, "cameraHintsUnion: read failed path=%s", path) }
                .getOrNull()
        }.distinctBy { listOf(it.lat0, it.lng0, it.lat1, it.lng1) }
        if (boundsList.isEmpty()) {
            Timber.tag(TAG).w("cameraHintsUnion: no bounds resolved")
            return null
        }
        // Taking min and max of each pair makes the envelope independent of corner order. For
        // example, bounds (60, 10, 58, 12) and (59, 11, 63, 13) give latitude 58..63 and longitude
        // 10..13.
        val minLat = boundsList.minOf { min(it.lat0, it.lat1) }
        val maxLat = boundsList.maxOf { max(it.lat0, it.lat1) }
        val minLng = boundsList.minOf { min(it.lng0, it.lng1) }
        val maxLng = boundsList.maxOf { max(it.lng0, it.lng1) }
        val center = LatLng((minLat + maxLat) / 2.0, (minLng + maxLng) / 2.0)
        // Only the latitude span picks the zoom. The 1e-6 floor keeps a zero-height envelope
        // positive, which lands in the 13.0 branch. A span of 5 passes the 4.0 test and gives 6.5.
        val latSpan = abs(minLat - maxLat).coerceAtLeast(1e-6)
        val zoomRaw = when {
            latSpan > 12.0 -> 4.5
            latSpan > 8.0 -> 5.5
            latSpan > 4.0 -> 6.5
            latSpan > 2.0 -> 7.0
            latSpan > 0.5 -> 8.5
            latSpan > 0.15 -> 10.0
            latSpan > 0.04 -> 11.5
            else -> 13.0
        }
        // Every table value already lies within 4..14, so this clamp leaves them unchanged.
        val zoom = zoomRaw.coerceIn(4.0, 14.0)
        Timber.tag(TAG)
            .i(
                "cameraHintsUnion: packs=%d center=(%.6f, %.6f) zoom=%.2f span=%.4f",
                boundsList.size,
                center.latitude,
                center.longitude,
                zoom,
                latSpan,
            )
        return Hints(center = center, zoom = zoom)
    }

    fun focusCameraOnRegion(map: GarvevelMap, regionDbPaths: List<String>) {
        val hints = cameraHintsFromRegionalDbPaths(regionDbPaths) ?: return
        map.cameraPosition = CameraPosition.Builder().target(hints.center).zoom(hints.zoom).build()
        Timber.tag(TAG)
            .i("focusCamera center=(%.5f, %.5f) zoom=%.2f", hints.center.latitude, hints.center.longitude, hints.zoom)
    }

    private fun readHintsFromDb(absolutePath: String): Hints? {
        val def = readDefinitionJson(absolutePath) ?: return null
        return parseDefinitionJson(def)
    }

    private fun readBoundsFromDb(absolutePath: String): Bounds? {
        val def = readDefinitionJson(absolutePath) ?: return null
        return parseBounds(def)
    }

    private fun readDefinitionJson(absolutePath: String): String? {
        // The database is opened read-only and closed by use. An exception from opening propagates
        // to the caller's runCatching, while an empty table gives null.
        return SQLiteDatabase.openDatabase(absolutePath, null, SQLiteDatabase.OPEN_READONLY)?.use { db ->
            // A failing query yields no definition instead of an error.
            runCatching { db.rawQuery("SELECT definition FROM regions LIMIT 1", null) }.fold(
                onSuccess = { cursor ->
                    cursor.use { c ->
                        if (!c.moveToFirst()) null else c.getString(0)
                    }
                },
                onFailure = { null },
            )
        }
    }

    private data class Bounds(val lat0: Double, val lng0: Double, val lat1: Double, val lng1: Double)

    private fun parseBounds(definitionJson: String): Bounds? {
        val root = JSONObject(definitionJson)
        if (!root.has("bounds")) return null
        val arr = root.optJSONArray("bounds") ?: return null
        /**
         * Exactly four numbers are required. getDouble throws on a non-numeric entry, and the
         * public callers catch that.
         */
        if (arr.length() != 4) return null
        return Bounds(
            arr.getDouble(0),
            arr.getDouble(1),
            arr.getDouble(2),
            arr.getDouble(3),
        )
    }

    private fun parseDefinitionJson(definitionJson: String): Hints? {
        val root = JSONObject(definitionJson)
        if (!root.has("bounds")) return null
        val arr = root.optJSONArray("bounds") ?: return null
        if (arr.length() != 4) return null
        // The array is read as minLat, minLng, maxLat, maxLng.
        val minLat = arr.getDouble(0)
        val minLng = arr.getDouble(1)
        val maxLat = arr.getDouble(2)
        val maxLng = arr.getDouble(3)
        val center = LatLng((minLat + maxLat) / 2.0, (minLng + maxLng) / 2.0)
        // A missing or JSON-null min_zoom counts as 0.0.
        val minZoomDef = if (root.has("min_zoom") && !root.isNull("min_zoom")) root.getDouble("min_zoom") else 0.0
        val maxZoomRaw = if (root.has("max_zoom") && !root.isNull("max_zoom")) root.getDouble("max_zoom") else Double.NaN
        val latSpan = abs(minLat - maxLat).coerceAtLeast(1e-6)
        val zoomFromSpan = when {
            latSpan > 8.0 -> 5.5
            latSpan > 2.0 -> 7.0
            latSpan > 0.5 -> 8.5
            latSpan > 0.15 -> 10.0
            latSpan > 0.04 -> 11.5
            else -> 13.0
        }
        // max_zoom is used only when it is finite and not below min_zoom, capped at 22. Otherwise
        // the range is taken as min_zoom plus 4.
        val safeMaxZoom = when {
            maxZoomRaw.isFinite() && maxZoomRaw >= minZoomDef -> min(maxZoomRaw, 22.0)
            else -> minZoomDef + 4.0
        }
        val zoomFromDef = (minZoomDef + safeMaxZoom) / 2.0
        // The larger of the two estimates wins. With a span of 1.0 (8.5), min_zoom 6 and max_zoom
        // 14 (midpoint 10), the zoom is 10. With no zoom keys the definition gives (0+4)/2 = 2, so
        // the span value is used.
        var zoom = max(zoomFromSpan, zoomFromDef)
        zoom = zoom.coerceIn(4.0, 14.0)
        return Hints(center = center, zoom = zoom)
    }
}
