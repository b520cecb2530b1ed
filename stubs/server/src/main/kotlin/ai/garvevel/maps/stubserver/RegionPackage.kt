// Replacement of the regional tile server for the example and tests: a region it holds and the
// package built from it.
package ai.garvevel.maps.stubserver

import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.util.zip.GZIPOutputStream
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.json.JSONArray
import org.json.JSONObject

/** A region the server offers; [bounds] is minLat, minLng, maxLat, maxLng. */
data class StubRegion(
    val id: Int,
    val name: String,
    val country: String,
    val province: String,
    val version: String,
    val bounds: DoubleArray,
    val minZoom: Int = 0,
    val maxZoom: Int = 14,
)

/** A region with its built package `{stem}.tar.gz` holding `{stem}/{stem}.db`. */
internal class RegionPackage(val region: StubRegion, val file: File, val timestamp: Long) {

    val tarName: String get() = file.name

    fun listItem(): JSONObject = JSONObject()
        .put("region_id", region.id)
        .put("name", region.name)
        .put("admin_l0", region.country)
        .put("admin_l1", region.province)
        .put("admin_l3", region.name)
        .put("version", region.version)
        .put("total_size", file.length())
        // The package holds only the region definition, no tiles.
        .put("tile_count", 0)
        .put("timestamp", timestamp)

    fun detail(): JSONObject = JSONObject()
        .put("region_id", region.id)
        .put("version", region.version)
        .put("country", region.country)
        .put("admin_l1", region.province)
        .put("admin_l3", region.name)
        .put("timestamp", timestamp)
        .put("total_size", file.length())
        .put(
            "tar_list",
            JSONArray().put(
                JSONObject()
                    .put("tar_name", tarName)
                    .put("version", region.version)
                    .put("tar_size", file.length())
                    .put("timestamp", timestamp)
                    .put("min_zoom", region.minZoom)
                    .put("max_zoom", region.maxZoom),
            ),
        )

    companion object {
        /** Writes the SQLite file and its `.tar.gz` under [dir]. */
        fun build(region: StubRegion, dir: File): RegionPackage {
            val stem = region.name.lowercase().replace(Regex("[^a-z0-9]+"), "_").trim('_')
                .ifEmpty { "region_${region.id}" }
            val db = File(dir, "$stem/$stem.db").apply { parentFile!!.mkdirs() }
            val definition = JSONObject()
                .put("bounds", JSONArray().apply { region.bounds.forEach { put(it) } })
                .put("min_zoom", region.minZoom)
                .put("max_zoom", region.maxZoom)
            SQLiteDatabase.openOrCreateDatabase(db, null).use {
                it.execSQL("CREATE TABLE regions (definition TEXT)")
                it.execSQL("INSERT INTO regions (definition) VALUES (?)", arrayOf(definition.toString()))
            }
            val tar = File(dir, "$stem.tar.gz")
            TarArchiveOutputStream(GZIPOutputStream(tar.outputStream())).use { out ->
                out.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX)
                out.putArchiveEntry(TarArchiveEntry(db, "$stem/$stem.db"))
                db.inputStream().use { it.copyTo(out) }
                out.closeArchiveEntry()
                out.finish()
            }
            return RegionPackage(region, tar, System.currentTimeMillis())
        }
    }
}
