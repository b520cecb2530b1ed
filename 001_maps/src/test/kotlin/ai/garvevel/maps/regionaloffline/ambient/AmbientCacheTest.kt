/*
 * Tests AmbientCache's probe, export and import against the engine cache database, with a fresh
 * stub server per test and the engine reset after each one. A test fills the engine cache for one
 * or both data sources through AmbientFixture, then compares the raw rows of the cache database
 * with the rows of bundle files. Exports run under runBlocking, while fills and imports go through
 * onLooper because the engine's writes and callbacks run on the main looper. Import outcomes are
 * read from a Result: counts, progress events and the marker file on success, or the
 * AmbientImportException error code on failure.
 */
package ai.garvevel.maps.regionaloffline.ambient

import ai.garvevel.maps.example.AmbientFixture
import ai.garvevel.maps.example.AmbientFixture.engineCacheDb
import ai.garvevel.maps.example.AmbientFixture.rows
import ai.garvevel.maps.example.RegionalOfflineFixture.onLooper
import ai.garvevel.maps.offline.OfflineManager
import ai.garvevel.maps.regionaloffline.ambient.bundle.AmbientBundleConfig
import ai.garvevel.maps.regionaloffline.ambient.bundle.AmbientExportResult
import ai.garvevel.maps.regionaloffline.ambient.bundle.AmbientImportMergePolicy
import ai.garvevel.maps.regionaloffline.ambient.bundle.AmbientImportProgress
import ai.garvevel.maps.regionaloffline.ambient.bundle.AmbientImportResult
import ai.garvevel.maps.regionaloffline.ambient.bundle.AmbientResourceImporter.AmbientImportException
import ai.garvevel.maps.regionaloffline.ambient.catalog.AmbientResourceCatalog
import ai.garvevel.maps.regionaloffline.ambient.seeder.AmbientResourceHttp
import ai.garvevel.maps.stubserver.RegionalTileServer
import android.database.sqlite.SQLiteDatabase
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.DeflaterOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AmbientCacheTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var files: File
    private lateinit var server: RegionalTileServer

    @Before
    fun startServer() {
        files = tmp.newFolder("served")
        // The server serves from files, the same folder AmbientFixture.publish writes bundles
        // into.
        server = AmbientFixture.startServer(files)
    }

    @After
    fun stopServer() {
        server.close()
        // Empties the engine so the next test starts with no cached rows.
        AmbientFixture.resetEngine()
    }

    private fun fill(vararg dataSourceIds: Int) = onLooper {
        dataSourceIds.forEach { AmbientFixture.fillEngineCache(app, it) }
    }

    /**
     * Each export gets a new temp folder, so two versions exported in one test never share a
     * directory; gzip true also writes the .db.gz next to the .db.
     */
    private fun export(dataSourceId: Int, version: String, gzip: Boolean = true): AmbientExportResult =
        runBlocking { AmbientCache.exportBundle(app, dataSourceId, version, tmp.newFolder(), gzip) }

    /**
     * When a list is passed, every progress event the import reports is appended to it in order.
     */
    private fun import(
        config: AmbientBundleConfig,
        progress: MutableList<AmbientImportProgress>? = null,
    ): Result<AmbientImportResult> = onLooper { AmbientCache.importBundle(app, config) { progress?.add(it) } }

    /**
     * Casts the failure to AmbientImportException, so only call it on a result expected to fail
     * with one.
     */
    private fun errorCode(result: Result<*>) = (result.exceptionOrNull() as AmbientImportException).errorCode

    private fun markerFile(dataSourceId: Int) = File(app.filesDir, "regional_offline/ds$dataSourceId/.ambient_bundle_import.json")

    @Test
    fun probeReportsWhatTheEngineCacheHolds() {
        // The probe answers for the current tile server, so the data source is selected before
        // each probe.
        AmbientFixture.useDataSource(app, 2)
        with(AmbientCache.probe(app, 2)) {
            assertFalse(ambientReady || tileJsonReady || glyphComplete || spritesReady || seedReady)
        }

        fill(2)

        with(AmbientCache.probe(app, 2)) {
            assertTrue(ambientReady && tileJsonReady && glyphComplete && spritesReady && urlsValid && seedReady)
        }
        AmbientFixture.useDataSource(app, 1)
        // Only data source 2 was filled, so data source 1 still reports not ready.
        assertFalse(AmbientCache.probe(app, 1).ambientReady)
    }

    @Test
    fun canonicalSpritesOfBothRatiosDownloadWhenNoStyleIsCached() {
        for (ds in listOf(1, 2)) {
            AmbientFixture.useDataSource(app, ds)
            // With no style cached the sprite keys are the catalog's canonical ones, 1x and 2x.
            val sprites = AmbientResourceCatalog.spriteExportEntries(app, ds).map {
                it.copy(downloadUrl = AmbientResourceCatalog.resolveSpriteDownloadUrl(ds, it.cacheKey))
            }
            // 2 styles times 4 sprite files (1x and 2x, JSON and PNG) give 8 canonical sprite
            // keys.
            assertEquals(8, sprites.count { "://sprites/" in it.cacheKey })
            onLooper {
                sprites.forEach { assertEquals(it.cacheKey, AmbientResourceHttp.DownloadOutcome.STORED, AmbientResourceHttp.downloadEntry(app, it, ds)) }
            }
        }
    }

    @Test
    fun exportBundleWritesTheCachedRowsOfItsDataSource() {
        fill(1, 2)

        val result = export(1, "1.2.3")

        val ds1Rows = rows(engineCacheDb(app)).filterKeys { it.startsWith("tomtom://") || "/tt/" in it }
        assertEquals(ds1Rows, rows(result.dbFile))
        assertEquals("ambient-ds1-1.2.3.db", result.dbFile.name)
        // The .db.gz must gunzip to the .db byte for byte.
        assertArrayEquals(result.dbFile.readBytes(), GZIPInputStream(result.gzipFile!!.inputStream()).use { it.readBytes() })
        val manifest = JSONObject(result.manifestFile.readText())
        assertEquals("ambient-ds1-1.2.3.json", result.manifestFile.name)
        assertEquals(1, manifest.getInt("dataSourceId"))
        assertEquals("tomtom", manifest.getString("provider"))
        // Version 1.2.3 becomes 1 × 1,000,000 + 2 × 1,000 + 3 = 1,002,003.
        assertEquals(1_002_003, manifest.getInt("bundleVersionNumeric"))
        assertEquals("complete", manifest.getString("seedStatus"))
        assertEquals(ds1Rows.keys.sorted(), result.manifest.urls)
        // 2 styles, 2 x 4 sprite files, 2 font stacks x 3 glyph ranges.
        assertEquals(16, manifest.getJSONObject("entrySummary").getInt("catalogBaseline"))
    }

    @Test
    fun importBundleReplacesTheRowsOfItsDataSource() {
        fill(1, 2)
        val export = export(1, "1.0.0")
        val config = AmbientFixture.publish(files, server.baseUrl, export)
        val before = rows(engineCacheDb(app))
        // A changed row and a row the bundle lacks, both of data source 1.
        OfflineManager.getInstance(app).putResourceWithUrl("tomtom://styles/bright", "changed".toByteArray(), 0, 0, null, false)
        OfflineManager.getInstance(app).putResourceWithUrl("tomtom://styles/old", "old".toByteArray(), 0, 0, null, false)
        val progress = mutableListOf<AmbientImportProgress>()

        val result = import(config, progress).getOrThrow()

        assertEquals(before, rows(engineCacheDb(app)))
        val n = export.manifest.urls.size
        // Under FORCE_OVERWRITE_ALL all n rows count as imported, with none skipped or
        // overwritten.
        assertEquals(listOf(n, 0, 0), listOf(result.importedCount, result.skippedCount, result.overwrittenCount))
        assertEquals(AmbientImportMergePolicy.FORCE_OVERWRITE_ALL, result.mergePolicy)
        // The expected events are manifest 0/1, then bundle_download 0/1, then one merge event per
        // row from 1/n up to n/n.
        assertEquals(
            listOf(AmbientImportProgress("manifest", 0, 1), AmbientImportProgress("bundle_download", 0, 1)) +
                (1..n).map { AmbientImportProgress("merge", it, n) },
            progress,
        )
        val marker = JSONObject(markerFile(1).readText())
        assertEquals("1.0.0", marker.getString("bundleVersion"))
        assertEquals(n, marker.getInt("importedCount"))
        AmbientFixture.useDataSource(app, 1)
        assertTrue(AmbientCache.probe(app, 1).seedReady)
    }

    @Test
    fun importRefusesABundleOfTheOtherDataSourceAndAnOlderOne() {
        fill(1)
        val v110 = AmbientFixture.publish(files, server.baseUrl, export(1, "1.1.0"))
        val v100 = AmbientFixture.publish(files, server.baseUrl, export(1, "1.0.0"))

        // The config claims data source 2 for a data source 1 bundle.
        assertEquals("AMBIENT_BUNDLE_MISMATCH", errorCode(import(v110.copy(dataSourceId = 2))))
        assertTrue(import(v110).isSuccess)
        // 1.0.0 is refused once 1.1.0 has been imported.
        assertEquals("AMBIENT_BUNDLE_DOWNGRADE", errorCode(import(v100)))

        // Refused before any download: only the accepted import fetched a bundle.
        assertEquals(listOf("ambient/ambient-ds1-1.1.0.db.gz"), server.requests.filter { it.endsWith(".db.gz") })
        // The refused imports leave the marker at the accepted version.
        assertEquals("1.1.0", JSONObject(markerFile(1).readText()).getString("bundleVersion"))
    }

    @Test
    fun importFailsWhenTheBundleAnswers404() {
        fill(1)
        val config = AmbientFixture.publish(files, server.baseUrl, export(1, "1.0.0"))
        server.fail("ambient/ambient-ds1-1.0.0.db.gz", 404)
        val before = rows(engineCacheDb(app))

        val result = import(config)

        assertEquals("AMBIENT_BUNDLE_FETCH_FAILED", errorCode(result))
        // The bundle fetch is tried three times before the import gives up with
        // AMBIENT_BUNDLE_FETCH_FAILED.
        assertEquals(3, server.requests.count { it == "ambient/ambient-ds1-1.0.0.db.gz" })
        // A failed fetch leaves the cache rows unchanged and writes no marker.
        assertEquals(before, rows(engineCacheDb(app)))
        assertFalse(markerFile(1).exists())
    }

    @Test
    fun exportRefusesAnIncompleteBaseline() {
        fill(1)
        // Deleting one glyph row leaves the baseline one entry short.
        val glyph = rows(engineCacheDb(app)).keys.first { "/glyph/" in it }
        SQLiteDatabase.openDatabase(engineCacheDb(app).path, null, SQLiteDatabase.OPEN_READWRITE).use {
            it.delete("resources", "url = ?", arrayOf(glyph))
        }
        val out = tmp.newFolder()

        val error = assertThrows(IllegalStateException::class.java) {
            runBlocking { AmbientCache.exportBundle(app, 1, "1.0.0", out) }
        }

        assertTrue(error.message!!, "baseline incomplete missing=1" in error.message!!)
        // A refused export writes no files at all.
        assertEquals(0, out.list()!!.size)
    }

    @Test
    fun compressedRowsAreReadExportedAsStoredAndImportedInflated() {
        fill(2)
        val raw = rows(engineCacheDb(app))
        // The engine stores rows gzip or zlib compressed.
        SQLiteDatabase.openDatabase(engineCacheDb(app).path, null, SQLiteDatabase.OPEN_READWRITE).use { db ->
            raw.entries.forEachIndexed { i, (url, data) ->
                val packed = ByteArrayOutputStream().also { out ->
                    (if (i % 2 == 0) GZIPOutputStream(out) else DeflaterOutputStream(out))
                        .use { it.write(data.toByteArray(Charsets.ISO_8859_1)) }
                }.toByteArray()
                db.execSQL("UPDATE resources SET data = ?, compressed = 1 WHERE url = ?", arrayOf(packed, url))
            }
        }
        // Probe readiness holds with compressed rows.
        assertTrue(AmbientCache.probe(app, 2).seedReady)

        // With gzip false only the .db and the manifest are written, and they are published by
        // hand under served/ambient.
        val export = export(2, "1.0.0", gzip = false)
        assertEquals(rows(engineCacheDb(app)), rows(export.dbFile))
        val dir = File(files, "ambient").apply { mkdirs() }
        export.dbFile.copyTo(File(dir, export.dbFile.name))
        export.manifestFile.copyTo(File(dir, export.manifestFile.name))
        // Deleting the engine cache database means every row after the import comes from the
        // bundle alone.
        engineCacheDb(app).delete()

        val ambient = "${server.baseUrl}/ambient"
        import(AmbientBundleConfig(2, "$ambient/${export.manifestFile.name}", "$ambient/${export.dbFile.name}", "1.0.0")).getOrThrow()

        // The imported rows, now inflated, must equal the uncompressed rows captured before
        // packing.
        assertEquals(raw, rows(engineCacheDb(app)))
        assertTrue(AmbientCache.probe(app, 2).seedReady)
    }
}
