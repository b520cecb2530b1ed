/*
 * Exports a data source's cached ambient resources as a standalone bundle: a SQLite slice
 * database, a JSON manifest and, optionally, a gzip copy of the slice. exportBundle first aligns
 * the tile server and probes readiness. It refuses to run unless every catalog baseline key is
 * cached and at least one compatible cached URL exists. It then copies matching rows from the main
 * ambient database into a new database and writes a manifest that summarises the URL list. All
 * output files share a name built from the data source id and version string.
 */
package ai.garvevel.maps.regionaloffline.ambient.bundle

import ai.garvevel.maps.regionaloffline.ambient.cache.AmbientStyleCache
import ai.garvevel.maps.regionaloffline.ambient.catalog.AmbientResourceCatalog
import ai.garvevel.maps.regionaloffline.ambient.probe.AmbientReadinessProbe
import ai.garvevel.maps.regionaloffline.ambient.seeder.AmbientSeederSessionPrep
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject
import ai.garvevel.maps.regionaloffline.ambient.catalog.AmbientDataSource

internal object AmbientCacheExporter {
    fun collectExportUrls(context: Context, dataSourceId: Int): List<String> =
        AmbientEngineDbSlice.listCompatibleCachedUrls(context, dataSourceId)

    fun exportBundle(
        context: Context,
        dataSourceId: Int,
        bundleVersion: String,
        outDir: File,
        gzip: Boolean = true,
    ): AmbientExportResult {
        val app = context.applicationContext
        AmbientSeederSessionPrep.alignTileServer(dataSourceId)
        // The probe result is used only to set seedStatus in the manifest. It does not block the
        // export.
        val probe = AmbientReadinessProbe.probe(app, dataSourceId)
        val catalogBaseline = AmbientResourceCatalog.collectPrefetchCacheKeys(app, dataSourceId)
        val missingBaseline = catalogBaseline.filterNot { AmbientStyleCache.isResourceCached(app, it) }
        // check throws IllegalStateException, so an incomplete baseline aborts the export before
        // any output file is written.
        check(missingBaseline.isEmpty()) {
            "Refusing export ds=$dataSourceId: catalog baseline incomplete missing=${missingBaseline.size} sample=${missingBaseline.take(3)}"
        }
        val urls = collectExportUrls(app, dataSourceId)
        check(urls.isNotEmpty()) {
            "Refusing export ds=$dataSourceId: no compatible cached urls in ambient db"
        }
        val sourceDb = AmbientStyleCache.ambientDatabaseFile(app)
        // require throws IllegalArgumentException. This runs before outDir is created.
        require(sourceDb.isFile) { "ambient db missing" }
        outDir.mkdirs()

        // The version is parsed only after outDir has been created, so an invalid version still
        // leaves the directory behind.
        val parsedVersion = AmbientBundleVersion.parse(bundleVersion)
            ?: throw IllegalArgumentException("invalid bundleVersion $bundleVersion")
        val provider = when (dataSourceId) {
            AmbientDataSource.TOMTOM -> "tomtom"
            AmbientDataSource.NB_MAP_TILE -> "maptiler"
            else -> "unknown"
        }
        val catalogCount = catalogBaseline.size
        // For example, 120 compatible URLs against a 100-key catalog gives 20. If there are fewer
        // URLs than catalog keys, the result is clamped to 0.
        val runtimeExtra = (urls.size - catalogCount).coerceAtLeast(0)
        val seedStatus = if (probe.seedReady) "complete" else "incomplete"

        val sideDb = File(outDir, "ambient-ds$dataSourceId-$bundleVersion.db")
        // The old slice is deleted so that CREATE TABLE starts on an empty file and does not fail
        // on an existing table.
        if (sideDb.exists()) sideDb.delete()
        SQLiteDatabase.openOrCreateDatabase(sideDb, null).use { side ->
            side.execSQL(
                """
                CREATE TABLE resources (
                  id INTEGER PRIMARY KEY AUTOINCREMENT,
                  url TEXT NOT NULL UNIQUE,
                  kind INTEGER NOT NULL DEFAULT 0,
                  expires INTEGER,
                  modified INTEGER,
                  etag TEXT,
                  data BLOB,
                  compressed INTEGER NOT NULL DEFAULT 0,
                  accessed INTEGER NOT NULL DEFAULT 0,
                  must_revalidate INTEGER NOT NULL DEFAULT 0
                )
                """.trimIndent(),
            )
            // The source is opened read-only. Each URL is looked up on its own and copied through
            // bound parameters.
            SQLiteDatabase.openDatabase(sourceDb.path, null, SQLiteDatabase.OPEN_READONLY).use { main ->
                for (url in urls) {
                    // Rows with empty or null data are skipped, so a URL can appear in the
                    // manifest with no row in the slice.
                    main.rawQuery(
                        "SELECT kind, expires, modified, etag, data, compressed, accessed, must_revalidate " +
                            "FROM resources WHERE url = ? AND length(data) > 0 LIMIT 1",
                        arrayOf(url),
                    ).use { c ->
                        if (c.moveToFirst()) {
                            // The source id is not copied, so the slice assigns new ids. Because
                            // url is UNIQUE, INSERT OR REPLACE keeps one row per URL. Null expires
                            // and modified values stay null instead of becoming 0.
                            side.execSQL(
                                "INSERT OR REPLACE INTO resources " +
                                    "(url, kind, expires, modified, etag, data, compressed, accessed, must_revalidate) " +
                                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                                arrayOf(
                                    url,
                                    c.getInt(0),
                                    if (c.isNull(1)) null else c.getLong(1),
                                    if (c.isNull(2)) null else c.getLong(2),
                                    c.getString(3),
                                    c.getBlob(4),
                                    c.getInt(5),
                                    c.getLong(6),
                                    c.getInt(7),
                                ),
                            )
                        }
                    }
                }
            }
        }

        // required and cached both equal the URL count, failed and excluded404 are fixed at 0, and
        // the full URL list is embedded.
        val manifestJson = JSONObject()
            .put("schema", 2)
            .put("exportMode", "full_db_slice")
            .put("dataSourceId", dataSourceId)
            .put("provider", provider)
            .put("bundleVersion", bundleVersion)
            .put("bundleVersionNumeric", parsedVersion.numeric)
            .put("seedStatus", seedStatus)
            .put(
                "entrySummary",
                JSONObject()
                    .put("required", urls.size)
                    .put("cached", urls.size)
                    .put("failed", 0)
                    .put("excluded404", 0)
                    .put("catalogBaseline", catalogCount)
                    .put("runtimeExtra", runtimeExtra),
            )
            .put("urls", JSONArray(urls))

        val manifestFile = File(outDir, "ambient-ds$dataSourceId-$bundleVersion.json")
        // The manifest is pretty-printed with an indent of 2.
        manifestFile.writeText(manifestJson.toString(2))
        // The returned manifest is built from the same JSON object that was written to disk, so
        // the two match.
        val manifest = AmbientBundleManifest.fromJson(manifestJson, urls)

        var gz: File? = null
        if (gzip) {
            val out = File(outDir, "ambient-ds$dataSourceId-$bundleVersion.db.gz")
            // The gzip file is an extra copy. The uncompressed slice is kept and returned as well.
            GZIPOutputStream(out.outputStream()).use { gos ->
                sideDb.inputStream().use { input -> input.copyTo(gos) }
            }
            gz = out
        }

        // The gz entry is null when gzip is false.
        return AmbientExportResult(manifest, manifestFile, sideDb, gz)
    }
}
