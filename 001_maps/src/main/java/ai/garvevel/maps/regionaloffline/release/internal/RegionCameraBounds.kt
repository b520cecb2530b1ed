/*
 * Reads the `definition` JSON from the first row of the `regions` table in each SQLite pack file,
 * opened read-only, and turns its four-number `bounds` array into a camera center and zoom.
 * Single-pack hints come from the first path that yields a usable definition, and
 * focusCameraOnRegion applies them to the map. Union hints merge the bounds of every readable pack
 * and pick a zoom from the combined latitude span. An exception while reading or parsing one path
 * is logged, and that path is skipped.
 */
package ai.garvevel.maps.regionaloffline.release.internal

import ai.garvevel.maps.geometry.LatLng
import android.database.sqlite.SQLiteDatabase
import org.json.JSONObject
import timber.log.Timber
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Reads `bounds` from region DB definitions and derives camera hints
 * (center and zoom) from them, either from the first usable pack or
 * from the union of all given packs.
 */

internal object RegionCameraBounds {

    private const val TAG = "RegionalOfflineDbCam"

    /** Minimal camera hints to align the camera with a cached pack. */
    data class Hints(val center: LatLng, val zoom: Double)

    fun cameraHintsFromRegionalDbPaths(absoluteDbPaths: List<String>): Hints? {
        Timber.tag(TAG).i("cameraHints: dbPathCount=%d", absoluteDbPaths.size)
        /**
         * Paths are tried in list order, and the first that parses wins, so order decides which
         * pack the camera follows. An empty list or all-failing paths fall through to null.
         */
        absoluteDbPaths.forEach { path ->
            val hints = runCatching { readHintsFromDb(path) }.getOrElse { t ->
                Timber.tag(TAG).w(t, "cameraHints: read failed path=%s", path)
                null
            }
            if (hints != null) {
                Timber.tag(TAG).i(
                    "cameraHints: using path=%s center=(%.6f, %.6f) zoom=%.2f",
                    path, hints.center.latitude, hints.center.longitude, hints.zoom,
                )
                return hints
            }
            Timber.tag(TAG).w("cameraHints: no usable definition path=%s", path)
        }
        Timber.tag(TAG).w("cameraHints: no hints resolved from all paths")
        return null
    }

    /**
     * Unions latitude/longitude bounds across the given pack paths.
     * Returns hints with the union center and a zoom derived from the combined latitude span.
     */
    fun cameraHintsUnionFromRegionalDbPaths(absoluteDbPaths: List<String>): Hints? {
        Timber.tag(TAG).i("cameraHintsUnion: dbPathCount=%d", absoluteDbPaths.size)
        val bounds = absoluteDbPaths.mapNotNull { path ->
            runCatching { readBoundsFromDb(path) }.getOrElse { t ->
                Timber.tag(TAG).w(t, "cameraHintsUnion: read failed path=%s", path)
                null
            }
        }.distinctBy { listOf(it.lat0, it.lng0, it.lat1, it.lng1) }
        if (bounds.isEmpty()) {
            Timber.tag(TAG).w("cameraHintsUnion: no bounds resolved")
            return null
        }
        // Each pair goes through min/max, so the union is the same whichever corner the array
        // lists first.
        val latMin = bounds.minOf { min(it.lat0, it.lat1) }
        val latMax = bounds.maxOf { max(it.lat0, it.lat1) }
        val lonMin = bounds.minOf { min(it.lng0, it.lng1) }
        val lonMax = bounds.maxOf { max(it.lng0, it.lng1) }
        val center = LatLng((latMin + latMax) / 2.0, (lonMin + lonMax) / 2.0)
        // The floor keeps the span positive when the union is a single point. For example, packs
        // covering latitudes 45.0–46.0 and 46.5–47.5 give a span of 2.5, which falls in the band
        // that picks zoom 7.0.
        val spanDeg = abs(latMin - latMax).coerceAtLeast(1e-6)
        val zoom = when {
            spanDeg > 12.0 -> 4.5
            spanDeg > 8.0 -> 5.5
            spanDeg > 4.0 -> 6.5
            spanDeg > 2.0 -> 7.0
            spanDeg > 0.5 -> 8.5
            spanDeg > 0.15 -> 10.0
            spanDeg > 0.04 -> 11.5
            else -> 13.0
        }.coerceIn(4.0, 14.0)
        Timber.tag(TAG).i(
            "cameraHintsUnion: packs=%d center=(%.6f, %.6f) zoom=%.2f span=%.4f",
            bounds.size, center.latitude, center.longitude, zoom, spanDeg,
        )
        return Hints(center = center, zoom = zoom)
    }

    /** Snap the active camera to the region hint, if any (string path → LatLng/zoom). */
    fun focusCameraOnRegion(map: ai.garvevel.maps.core.GarvevelMap, regionDbPaths: List<String>) {
        // Returns without touching the camera when no pack yields hints; this uses the single-pack
        // hints, not the union.
        val hints = cameraHintsFromRegionalDbPaths(regionDbPaths) ?: return
        map.cameraPosition =
            ai.garvevel.maps.camera.CameraPosition.Builder()
                .target(hints.center)
                .zoom(hints.zoom)
                .build()
        Timber.tag(TAG).i(
            "focusCamera center=(%.5f, %.5f) zoom=%.2f",
            hints.center.latitude,
            hints.center.longitude,
            hints.zoom,
        )
    }

    private fun readHintsFromDb(absolutePath: String): Hints? {
        val raw = readDefinitionJson(absolutePath) ?: return null
        return parseDefinitionJson(raw)
    }

    private fun readBoundsFromDb(absolutePath: String): Bounds? {
        val raw = readDefinitionJson(absolutePath) ?: return null
        return parseBounds(raw)
    }

    /**
     * A failing query returns null, while a failing open throws up to the callers' runCatching.
     * The `use` blocks close the cursor and database on every return path.
     */
    private fun readDefinitionJson(absolutePath: String): String? {
        val db = SQLiteDatabase.openDatabase(absolutePath, null, SQLiteDatabase.OPEN_READONLY)
            ?: return null
            db.use { d ->
                val c = runCatching {
                    d.rawQuery("SELECT definition FROM regions LIMIT 1", null)
                }.getOrNull() ?: return null
                c.use {
                    if (!it.moveToFirst()) return null
                    return it.getString(0)
                }
            }
    }

    /** The four `bounds` entries from definition JSON: lat, lng, lat, lng. */
    private data class Bounds(
        val lat0: Double,
        val lng0: Double,
        val lat1: Double,
        val lng1: Double,
    )

    private fun parseBounds(definitionJson: String): Bounds? {
        val o = JSONObject(definitionJson)
        if (!o.has("bounds")) return null
        val b = o.optJSONArray("bounds") ?: return null
        if (b.length() != 4) return null
        return Bounds(b.getDouble(0), b.getDouble(1), b.getDouble(2), b.getDouble(3))
    }

    private fun parseDefinitionJson(definitionJson: String): Hints? {
        val o = JSONObject(definitionJson)
        // A missing `bounds` key or a value that is not a JSON array yields null.
        val b = if (o.has("bounds")) o.optJSONArray("bounds") else return null
        if (b == null || b.length() != 4) return null
        val n = b.getDouble(0)
        val w = b.getDouble(1)
        val s = b.getDouble(2)
        val e = b.getDouble(3)
        val lat = (n + s) / 2.0
        val lon = (w + e) / 2.0
        // Missing or null min_zoom counts as 0, while a missing max_zoom becomes NaN so the check
        // below can tell it apart.
        val minZ = if (o.has("min_zoom") && !o.isNull("min_zoom")) o.getDouble("min_zoom") else 0.0
        val maxZ =
            if (o.has("max_zoom") && !o.isNull("max_zoom")) o.getDouble("max_zoom") else Double.NaN
        // Zoom estimate from the latitude span of the bbox.
        val latSpan = abs(n - s).coerceAtLeast(1e-6)
        val zoomFromLat =
            when {
                latSpan > 8.0 -> 5.5
                latSpan > 2.0 -> 7.0
                latSpan > 0.5 -> 8.5
                latSpan > 0.15 -> 10.0
                latSpan > 0.04 -> 11.5
                else -> 13.0
            }
        // NaN and infinity fail the magnitude test, so a missing max_zoom falls back to minZ + 4.
        // With min 6 and max 16, zoomRaw is 16 and zoomFromDef is 11; with only min 6, zoomRaw is
        // 10 and zoomFromDef is 8.
        val zoomRaw =
            if (abs(maxZ) <= Double.MAX_VALUE && maxZ >= minZ) minOf(maxZ, 22.0)
            else minZ + 4.0
        val zoomFromDef = (minZ + zoomRaw) / 2.0
        // The larger of the two estimates wins, clamped to 4–14. A 1.0° span (8.5) with min 6 and
        // max 16 (11) gives zoom 11.
        val zoom = max(4.0, min(14.0, max(zoomFromLat, zoomFromDef)))
        return Hints(center = LatLng(lat, lon), zoom = zoom)
    }
}
