package ai.garvevel.maps.example

import ai.garvevel.maps.regionaloffline.ambient.AmbientCache
import ai.garvevel.maps.regionaloffline.ambient.seeder.AmbientDataSourceProgress
import ai.garvevel.maps.regionaloffline.ambient.seeder.AmbientSeederConfig
import ai.garvevel.maps.regionaloffline.ambient.seeder.AmbientSeederProgressSnapshot
import ai.garvevel.maps.example.RegionalOfflineFixture.onLooper
import ai.garvevel.maps.regionaloffline.ambient.seeder.startSeedServer
import androidx.activity.ComponentActivity
import java.io.File
import kotlinx.coroutines.launch
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Seeding the ambient cache: the stub server holds two regions per data source and the style,
 * sprite, glyph and TileJSON files; a seeder made by `AmbientCache.createSeeder` runs from an
 * activity (which hosts its hidden map), its progress is printed, then each data source is probed
 * and the failure report written.
 */
@RunWith(RobolectricTestRunner::class)
class AmbientSeederExample {

    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun seedAmbientCache() {
        startSeedServer(tmp.newFolder("served")).use { server ->
            println("== ambient seeder: stub server ${server.baseUrl}")
            val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            val seeder = AmbientCache.createSeeder(activity)

            // The seed runs off the main thread while this thread drives the main looper, where
            // the seeder's hidden map gets its callbacks.
            val results = onLooper {
                // The collector never ends by itself, and the async block waits for its children,
                // so without the cancel below onLooper would never return.
                val printer = launch { seeder.progress.collect { println(show(it)) } }
                seeder.seed(AmbientSeederConfig(mapsBaseUrl = server.baseUrl), activity).also { printer.cancel() }
            }
            results.forEach { println("result ds${it.dataSourceId}: success=${it.success} partialFailure=${it.partialFailure} warmed regions=${it.warmPlanRegionCount}") }
            // Only the region paths are shown; the style, sprite, glyph and TileJSON requests are
            // left out.
            println("region requests: ${server.requests.filter { "/basic/" in it || "/package/" in it }}")

            for (ds in listOf(1, 2)) {
                // The probe answers for the current tile server, which the seed left at data source 2.
                AmbientFixture.useDataSource(activity, ds)
                val probe = AmbientCache.probe(activity, ds)
                println("probe ds$ds: $probe seedReady=${probe.seedReady}")
            }

            val reportDir = tmp.newFolder("report")
            val report = seeder.writeFailureReport(reportDir)
            // newFolder made the directory, so list() returns an array here.
            println("failure report (${report.failures.size} failures): ${reportDir.list()!!.sorted()}")
            println(File(reportDir, "failure-summary.txt").readText())
        }
    }

    private fun show(p: AmbientSeederProgressSnapshot) =
        "progress running=${p.running} | ${show(p.ds1)} | ${show(p.ds2)}"

    private fun show(p: AmbientDataSourceProgress) = buildString {
        append("ds${p.dataSourceId} ${p.providerLabel} ${p.status}")
        p.currentStep?.let { append(" $it ${p.stepProgressCurrent}/${p.stepProgressTotal}") }
        append(" ${p.overallPercent}%")
        p.currentWarmRegionLabel?.let { append(" warm ${p.currentWarmCountry}/$it") }
        p.message?.let { append(" ($it)") }
    }
}
