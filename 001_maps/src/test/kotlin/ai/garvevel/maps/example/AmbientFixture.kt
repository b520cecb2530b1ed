package ai.garvevel.maps.example

import ai.garvevel.maps.Garvevel
import ai.garvevel.maps.regionaloffline.ambient.bundle.AmbientBundleConfig
import ai.garvevel.maps.regionaloffline.ambient.bundle.AmbientExportResult
import ai.garvevel.maps.regionaloffline.ambient.cache.AmbientStyleCache
import ai.garvevel.maps.regionaloffline.ambient.catalog.AmbientGlyphHttpPrefetcher
import ai.garvevel.maps.regionaloffline.ambient.catalog.AmbientResourceCatalog
import ai.garvevel.maps.regionaloffline.ambient.seeder.AmbientResourceHttp
import ai.garvevel.maps.regionaloffline.ambient.seeder.AmbientSeederSessionPrep
import ai.garvevel.maps.stubserver.RegionalTileServer
import ai.garvevel.maps.style.NGLWellKnownTileServer
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shared by the ambient example and tests: the style, sprite, glyph and TileJSON files of both data
 * sources served by the stub server at the URL shapes the catalog builds, the engine cache filled
 * through the project's own HTTP download paths, and exported bundles published under
 * `{base}/ambient/`.
 */
object AmbientFixture {

    /**
     * The version segment of every data source 1 style, sprite and glyph path.
     */
    private const val V = "22.2.1-9"

    /** A 1x1 PNG, the sprite sheet of every style. */
    private val PNG = Base64.getDecoder().decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==",
    )

    /**
     * Starts the stub server serving [files] (filled here with the resources of both data sources)
     * and points the engine stand-in's download base at it.
     */
    fun startServer(files: File): RegionalTileServer {
        // The server is built first because the written files embed its base URL; it starts only
        // after they exist.
        val server = RegionalTileServer(files)
        writeResources(files, server.baseUrl)
        // The engine's download base points at the stub server until resetEngine clears it.
        System.setProperty("garvevel.engine.baseUrl", server.baseUrl)
        return server.start()
    }

    private fun writeResources(files: File, base: String) {
        // Parent folders are created, so any nested path can be written.
        fun put(path: String, bytes: ByteArray) = File(files, path).apply { parentFile!!.mkdirs() }.writeBytes(bytes)
        // Every sprite base gets a plain and an @2x ratio, each with its JSON and its PNG.
        fun sprites(spriteBase: String) = listOf("", "@2x").forEach { ratio ->
            put("$spriteBase$ratio.json", """{"poi":{"x":0,"y":0,"width":1,"height":1,"pixelRatio":1}}""".toByteArray())
            put("$spriteBase$ratio.png", PNG)
        }
        fun glyphs(dir: String, stack: String, ranges: List<String>) =
            ranges.forEach { put("$dir/$stack/$it.pbf", "glyphs $stack $it".toByteArray()) }

        // Data source 1: {base}/tt/style/1/style/{V}/?map=2/basic_street-light|dark
        val ds1Ranges = listOf("0-255", "256-511", "512-767")
        // Each style has its own font, so glyphs are served for two font stacks.
        for ((slug, font) in listOf("basic_street-light" to "Noto-Regular", "basic_street-dark" to "Noto-Bold")) {
            val glyphUrl = "$base/tt/style/1/glyph/$V/{fontstack}/{range}.pbf"
            put("tt/style/1/style/$V/2/$slug", style("$base/tt/sprite/1/sprite/$V/$slug", glyphUrl, font, JSONObject()).toByteArray())
            sprites("tt/sprite/1/sprite/$V/$slug")
            glyphs("tt/style/1/glyph/$V", font, ds1Ranges)
        }

        // Data source 2: {base}/maps/streets|dark/style.json, sources read through TileJSON.
        val ds2Ranges = ds1Ranges + listOf("7680-7935", "8192-8447")
        val sources = JSONObject()
            .put("openmaptiles", JSONObject().put("type", "vector").put("url", "$base/tiles/v3/openmaptiles.json"))
            .put("terrain", JSONObject().put("type", "raster-dem").put("url", "$base/tiles/terrain-rgb/tiles.json"))
        for ((folder, font) in listOf("streets" to "Noto-Regular", "dark" to "Noto-Bold")) {
            val glyphUrl = "$base/fonts/{fontstack}/{range}.pbf"
            put("maps/$folder/style.json", style("$base/maps/$folder/sprite", glyphUrl, font, sources).toByteArray())
            sprites("maps/$folder/sprite")
            // Both styles share the fonts folder; their different fonts keep the files apart.
            glyphs("fonts", font, ds2Ranges)
        }
        // Written at the URLs named by the sources of the data source 2 styles.
        for (tileSet in listOf("v3/openmaptiles", "terrain-rgb/tiles")) {
            put("tiles/$tileSet.json", JSONObject().put("tilejson", "2.2.0")
                .put("tiles", JSONArray().put("$base/tiles/$tileSet/{z}/{x}/{y}")).toString().toByteArray())
        }
    }

    /** A style JSON with what the catalog reads: sprite, glyphs, sources and one text font. */
    private fun style(sprite: String, glyphs: String, font: String, sources: JSONObject): String = JSONObject()
        .put("version", 8)
        .put("sprite", sprite)
        .put("glyphs", glyphs)
        .put("sources", sources)
        .put("layers", JSONArray().put(JSONObject().put("id", "labels").put("type", "symbol")
            .put("layout", JSONObject().put("text-font", JSONArray().put(font)))))
        .toString()

    /** Points the engine at the tile server of [dataSourceId], as the project's session prep does. */
    fun useDataSource(context: Context, dataSourceId: Int) {
        // The instance is created only once and reused by later calls.
        if (!Garvevel.hasInstance()) Garvevel.getInstance(context.applicationContext, null)
        AmbientSeederSessionPrep.alignTileServer(dataSourceId)
    }

    /**
     * Downloads the styles, both sprite ratios, the TileJSON (data source 2) and the glyphs of
     * [dataSourceId] into the engine cache through the project's HTTP download paths. Writes go
     * through the main thread: call it inside [RegionalOfflineFixture.onLooper].
     */
    suspend fun fillEngineCache(context: Context, dataSourceId: Int) {
        useDataSource(context, dataSourceId)
        // Styles come first: the sprite and TileJSON entries below are read from them.
        for (entry in AmbientResourceCatalog.styleEntries(dataSourceId)) download(context, entry, dataSourceId)
        // Sprite and TileJSON URLs come from the cached styles, so they are listed once the styles are in.
        val sprites = AmbientResourceCatalog.spriteExportEntries(context, dataSourceId).map {
            it.copy(downloadUrl = AmbientResourceCatalog.resolveSpriteDownloadUrl(dataSourceId, it.cacheKey))
        }
        for (entry in sprites + AmbientResourceCatalog.tileJsonPrefetchEntries(context, dataSourceId)) {
            download(context, entry, dataSourceId)
        }
        // A failed glyph prefetch throws and fails the caller.
        AmbientGlyphHttpPrefetcher.ensureGlyphsReady(context, dataSourceId).getOrThrow()
    }

    private suspend fun download(context: Context, entry: AmbientResourceCatalog.AmbientResourceEntry, dataSourceId: Int) {
        val outcome = AmbientResourceHttp.downloadEntry(context, entry, dataSourceId)
        // Any outcome other than STORED throws, naming the entry and the outcome.
        check(outcome == AmbientResourceHttp.DownloadOutcome.STORED) { "${entry.label}: $outcome" }
    }

    /** Gives the engine stand-in back its defaults (tile server NGLTomTom, no download base) for later tests. */
    fun resetEngine() {
        // Undoes useDataSource and startServer.
        Garvevel.setTileServer(NGLWellKnownTileServer.NGLTomTom)
        System.clearProperty("garvevel.engine.baseUrl")
    }

    /** The engine cache DB; deleting it leaves a fresh, empty engine cache. */
    fun engineCacheDb(context: Context): File = AmbientStyleCache.ambientDatabaseFile(context)

    /** url to data (bytes as ISO-8859-1 text) of the rows of a cache or bundle DB. */
    fun rows(db: File): Map<String, String> =
        SQLiteDatabase.openDatabase(db.path, null, SQLiteDatabase.OPEN_READONLY).use { side ->
            side.rawQuery("SELECT url, data FROM resources ORDER BY url", null).use { c ->
                buildMap { while (c.moveToNext()) put(c.getString(0), String(c.getBlob(1), Charsets.ISO_8859_1)) }
            }
        }

    /**
     * Copies an export's manifest and `.db.gz` under [files]`/ambient/` of the stub server at
     * [baseUrl] and returns the config that imports them.
     */
    fun publish(files: File, baseUrl: String, export: AmbientExportResult): AmbientBundleConfig {
        // Served by the stub server under {base}/ambient/.
        val dir = File(files, "ambient").apply { mkdirs() }
        // Overwrite lets a second publish of the same export replace the earlier files.
        val manifest = export.manifestFile.copyTo(File(dir, export.manifestFile.name), overwrite = true)
        // Requires an export that produced a gzip file, and throws otherwise.
        val bundle = export.gzipFile!!.copyTo(File(dir, export.gzipFile!!.name), overwrite = true)
        // The URLs match the files just copied, so an import reads them from the stub server.
        return AmbientBundleConfig(
            dataSourceId = export.manifest.dataSourceId,
            manifestUrl = "$baseUrl/ambient/${manifest.name}",
            bundleUrl = "$baseUrl/ambient/${bundle.name}",
            bundleVersion = export.manifest.bundleVersion,
        )
    }
}
