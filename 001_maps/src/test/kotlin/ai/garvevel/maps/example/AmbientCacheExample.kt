/*
 * Prints what the ambient cache does at each stage rather than asserting on it. For each data
 * source it fills the engine cache on the looper, counts the DB rows, probes and exports a bundle
 * into the bundles folder. The exports are then published under the stub server's files, the
 * engine cache DB is deleted, and each bundle is imported with its progress events collected,
 * after which the import marker and a fresh probe are printed. Probes always go through probe,
 * which first points the engine at the data source.
 */
package ai.garvevel.maps.example

import ai.garvevel.maps.example.RegionalOfflineFixture.onLooper
import ai.garvevel.maps.regionaloffline.ambient.AmbientCache
import ai.garvevel.maps.regionaloffline.ambient.bundle.AmbientExportResult
import ai.garvevel.maps.regionaloffline.ambient.bundle.AmbientImportProgress
import ai.garvevel.maps.regionaloffline.ambient.probe.AmbientProbeStatus
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The ambient cache: resources downloaded into the engine cache, probed, exported as a bundle,
 * served by the stub tile server under `{base}/ambient/`, imported into a fresh engine cache and
 * probed again, for both data sources.
 */
@RunWith(RobolectricTestRunner::class)
class AmbientCacheExample {

    /**
     * The served and bundles folders are created here and removed after the test.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun ambientCache() {
        // The stub server's root; publish later copies the bundles into it.
        val files = tmp.newFolder("served")
        AmbientFixture.startServer(files).use { server ->
            println("== ambient: stub tile server ${server.baseUrl}")
            val out = tmp.newFolder("bundles")
            val exports = mutableListOf<AmbientExportResult>()
            for (ds in listOf(1, 2)) {
                onLooper { AmbientFixture.fillEngineCache(app, ds) }
                // The cache is not cleared between data sources, so the count for ds2 includes the
                // rows of ds1.
                val rowCount = AmbientFixture.rows(AmbientFixture.engineCacheDb(app)).size
                println("ds$ds downloaded into the engine cache: $rowCount rows in all")
                println("probe ds$ds: ${show(probe(ds))}")
                val export = runBlocking { AmbientCache.exportBundle(app, ds, "1.0.0", out) }
                exports += export
                println(
                    "exportBundle ds$ds: ${export.dbFile.name} (${export.dbFile.length()} B), ${export.manifestFile.name}, " +
                        "${export.gzipFile?.name} (${export.gzipFile?.length()} B); manifest provider=${export.manifest.provider} " +
                        "version=${export.manifest.bundleVersion} numeric=${export.manifest.bundleVersionNumeric} " +
                        "seedStatus=${export.manifest.seedStatus} urls=${export.manifest.urls.size}",
                )
            }

            // publish needs each export to have a gzip file.
            val configs = exports.map { AmbientFixture.publish(files, server.baseUrl, it) }
            // The probe below therefore shows an empty cache before any import.
            AmbientFixture.engineCacheDb(app).delete()
            println("engine cache deleted; probe ds1: ${show(probe(1))}")

            for (config in configs) {
                val progress = mutableListOf<AmbientImportProgress>()
                val result = onLooper { AmbientCache.importBundle(app, config) { progress += it } }
                // The manifest's url list is printed as its size.
                println("importBundle ${config.manifestUrl.removePrefix(server.baseUrl)}: " +
                    result.map { it.copy(manifest = it.manifest.copy(urls = listOf("<${it.manifest.urls.size} urls>"))) })
                // Only the last event of each phase is printed, as its current/total.
                println(
                    "  progress: " + progress.groupBy { it.phase }
                        .map { (phase, steps) -> "$phase ${steps.last().current}/${steps.last().total}" }.joinToString(", "),
                )
                val ds = config.dataSourceId
                // Reads the marker the import leaves under the data source's folder; the read
                // throws if it is missing.
                println("  marker: " + File(app.filesDir, "regional_offline/ds$ds/.ambient_bundle_import.json").readText())
                println("probe ds$ds after import: ${show(probe(ds))}")
            }
            // Shows which ambient files the imports actually requested from the server.
            println("server requests under ambient/: ${server.requests.filter { it.startsWith("ambient/") }}")
        }
        // Restores the default tile server and clears the download base for later tests.
        AmbientFixture.resetEngine()
    }

    /** The probe answers for the current tile server: point it at the data source first. */
    private fun probe(ds: Int): AmbientProbeStatus {
        AmbientFixture.useDataSource(app, ds)
        return AmbientCache.probe(app, ds)
    }

    /**
     * Adds seedReady, which the status's own text may not show.
     */
    private fun show(status: AmbientProbeStatus) = "$status seedReady=${status.seedReady}"
}
