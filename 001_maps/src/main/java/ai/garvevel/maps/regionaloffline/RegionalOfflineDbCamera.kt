/*
 * Turns regional offline pack definitions stored in SQLite files into a camera center and zoom.
 * Each file's definition is the first row's `definition` column of its `regions` table, parsed as
 * JSON for its four `bounds` numbers. One entry point stops at the first file that yields hints
 * and blends a span-based zoom with `min_zoom`/`max_zoom`; the other unions the bounds of every
 * readable file and uses only a span table. Failures are caught, logged and skipped per file, and
 * no state is kept between calls.
 */
package ai.garvevel.maps.regionaloffline

import ai.garvevel.maps.camera.CameraPosition
import ai.garvevel.maps.core.GarvevelMap
import ai.garvevel.maps.geometry.LatLng
import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Derives a sensible camera center (and zoom) from regional offline pack definitions persisted in
 * SQLite files.
 */
object RegionalOfflineDbCamera {

  private const val TAG = "RegionalOfflineDbCam"

  /**
   * Both entry points produce this with zoom already clamped to [4, 14].
   */
  data class Hints(val center: LatLng, val zoom: Double)

  /** Raw `bounds` values of a pack definition, in stored order. */
  private data class Bounds(val lat0: Double, val lng0: Double, val lat1: Double, val lng1: Double)

  /**
   * Hints the camera using definitions found in [absoluteDbPaths] in order; the first path that
   * yields hints wins.
   *
   * The center is the midpoint of the definition's `bounds` (four numbers); the zoom blends a
   * span-derived zoom with `min_zoom` / `max_zoom`.
   */
  fun cameraHintsFromRegionalDbPaths(absoluteDbPaths: List<String>): Hints? {
    Timber.tag(TAG).i("cameraHints: dbPathCount=%d", absoluteDbPaths.size)
    for (path in absoluteDbPaths) {
      // An exception from opening, querying or parsing is logged and the next path is tried; null
      // without an exception means no usable definition.
      val result = runCatching { readHintsFromDb(path) }
      result.exceptionOrNull()?.let { Timber.tag(TAG).w(it, "cameraHints: read failed path=%s", path) }
      val hints = result.getOrNull()
      if (hints != null) {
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
   * Unions lat/lng extents of every regional pack that can be read, then centers the camera at
   * the bounding-box midpoint and picks a zoom in [4, 14] from the overall latitude span.
   */
  fun cameraHintsUnionFromRegionalDbPaths(absoluteDbPaths: List<String>): Hints? {
    Timber.tag(TAG).i("cameraHintsUnion: dbPathCount=%d", absoluteDbPaths.size)
    val bounds =
        absoluteDbPaths
            .mapNotNull { path ->
              val result = runCatching { readBoundsFromDb(path) }
              result.exceptionOrNull()?.let {
                Timber.tag(TAG).w(it, "cameraHintsUnion: read failed path=%s", path)
              }
              result.getOrNull()
            }
            .distinctBy { (a, b, c, d) -> listOf(a, b, c, d) }
    if (bounds.isEmpty()) {
      Timber.tag(TAG).w("cameraHintsUnion: no bounds resolved")
      return null
    }
    // Each box is normalised with min/max because corner order is not assumed. Example: bounds
    // [10, 20, 8, 22] and [9, 21, 12, 25] give lat 8..12, lng 20..25, center (10, 22.5), latSpan
    // 4.0.
    val lat0 = bounds.minOf { b -> minOf(b.lat0, b.lat1) }
    val lat1 = bounds.maxOf { b -> maxOf(b.lat0, b.lat1) }
    val lng0 = bounds.minOf { b -> minOf(b.lng0, b.lng1) }
    val lng1 = bounds.maxOf { b -> maxOf(b.lng0, b.lng1) }
    val center = LatLng((lat0 + lat1) / 2.0, (lng0 + lng1) / 2.0)
    val latSpan = abs(lat0 - lat1).coerceAtLeast(1e-6)
    val zoom =
        when {
          // Thresholds are strict, so a span of exactly 4.0 gives 7.0; every value here is already
          // inside [4, 14].
          latSpan > 12.0 -> 4.5
          latSpan > 8.0 -> 5.5
          latSpan > 4.0 -> 6.5
          latSpan > 2.0 -> 7.0
          latSpan > 0.5 -> 8.5
          latSpan > 0.15 -> 10.0
          latSpan > 0.04 -> 11.5
          else -> 13.0
        }.coerceIn(4.0, 14.0)
    Timber.tag(TAG)
        .i(
            "cameraHintsUnion: packs=%d center=(%.6f, %.6f) zoom=%.2f span=%.4f",
            bounds.size,
            center.latitude,
            center.longitude,
            zoom,
            latSpan,
        )
    return Hints(center, zoom)
  }

  /** Moves the map camera to the hints resolved from [regionDbPaths], if any. */
  fun focusCameraOnRegion(map: GarvevelMap, regionDbPaths: List<String>) {
    // With no hints the camera is left as it is.
    val h = cameraHintsFromRegionalDbPaths(regionDbPaths) ?: return
    map.cameraPosition =
        CameraPosition.Builder()
            .target(h.center)
            .zoom(h.zoom)
            .build()
    Timber.tag(TAG).i("focusCamera center=(%.5f, %.5f) zoom=%.2f", h.center.latitude, h.center.longitude, h.zoom)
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
    // A failed query, such as a missing table, yields null instead of throwing, as does an empty
    // table; failure to open the file still throws to the caller's runCatching.
    return SQLiteDatabase.openDatabase(absolutePath, null, SQLiteDatabase.OPEN_READONLY)?.use { db ->
      val cursor =
          runCatching { db.rawQuery("SELECT definition FROM regions LIMIT 1", null) }.getOrNull()
      cursor?.use { c -> if (!c.moveToFirst()) null else c.getString(0) }
    }
  }

  private fun parseBounds(definitionJson: String): Bounds? {
    val o = JSONObject(definitionJson)
    // Invalid JSON or a non-numeric element throws to the caller; a missing, non-array or wrongly
    // sized bounds returns null.
    if (!o.has("bounds")) return null
    val arr = o.optJSONArray("bounds") ?: return null
    if (arr.length() != 4) return null
    return Bounds(arr.getDouble(0), arr.getDouble(1), arr.getDouble(2), arr.getDouble(3))
  }

  private fun parseDefinitionJson(definitionJson: String): Hints? {
    val o = JSONObject(definitionJson)
    if (!o.has("bounds")) return null
    val arr: JSONArray = o.optJSONArray("bounds") ?: return null
    if (arr.length() != 4) return null
    val lat0 = arr.getDouble(0)
    val lng0 = arr.getDouble(1)
    val lat1 = arr.getDouble(2)
    val lng1 = arr.getDouble(3)
    val center = LatLng((lat0 + lat1) / 2.0, (lng0 + lng1) / 2.0)

    // A missing or null min_zoom counts as 0; a missing or null max_zoom becomes NaN so the branch
    // below treats it as absent.
    val minZ = if (o.has("min_zoom") && !o.isNull("min_zoom")) o.getDouble("min_zoom") else 0.0
    val maxZRaw =
        if (o.has("max_zoom") && !o.isNull("max_zoom")) o.getDouble("max_zoom") else Double.NaN

    val latSpan = abs(lat0 - lat1).coerceAtLeast(1e-6)
    val zoomFromSpan =
        when {
          latSpan > 8.0 -> 5.5
          latSpan > 2.0 -> 7.0
          latSpan > 0.5 -> 8.5
          latSpan > 0.15 -> 10.0
          latSpan > 0.04 -> 11.5
          else -> 13.0
        }

    // A finite max_zoom at or above minZ is capped at 22; otherwise the range is minZ..minZ+4.
    // Example: min 6, max 16 gives zoomFromDef 11; no zoom keys give 2.
    val defMaxZ =
        when {
          maxZRaw.isFinite() && maxZRaw >= minZ -> minOf(maxZRaw, 22.0)
          else -> minZ + 4.0
        }
    val zoomFromDef = (minZ + defMaxZ) / 2.0
    // The larger zoom wins before the clamp: span 1.0 (8.5) with zoomFromDef 11 gives 11, with
    // zoomFromDef 2 gives 8.5.
    return Hints(center, max(4.0, min(14.0, max(zoomFromSpan, zoomFromDef))))
  }
}
