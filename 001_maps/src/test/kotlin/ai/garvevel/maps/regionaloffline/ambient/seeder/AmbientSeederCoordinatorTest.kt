/*
 * Runs the ambient seeder against the stub server from startSeedServer and checks the results,
 * progress, requests, exclusions and failure report it leaves behind. Each test gets a fresh temp
 * directory, server and Robolectric activity from setUp. Most tests build the seeder with
 * AmbientCache.createSeeder and run seed through the seed helper. The warm-plan test calls
 * AmbientWarmRegionSelector directly, and the retry test calls AmbientResourceHttp.downloadEntry
 * directly. tearDown undoes the engine and fixture state that a seed changes, so the next test
 * starts from defaults.
 */
package ai.garvevel.maps.regionaloffline.ambient.seeder

import ai.garvevel.maps.example.AmbientFixture
import ai.garvevel.maps.example.RegionalOfflineFixture
import ai.garvevel.maps.example.RegionalOfflineFixture.onLooper
import ai.garvevel.maps.regionaloffline.ambient.AmbientCache
import ai.garvevel.maps.regionaloffline.ambient.catalog.AmbientGlyphPrefetchExclusions
import ai.garvevel.maps.regionaloffline.ambient.catalog.AmbientResourceCatalog.AmbientResourceEntry
import ai.garvevel.maps.regionaloffline.ambient.seeder.warm.AmbientWarmListItem
import ai.garvevel.maps.regionaloffline.ambient.seeder.warm.AmbientWarmPickReason
import ai.garvevel.maps.regionaloffline.ambient.seeder.warm.AmbientWarmRegionSelector
import ai.garvevel.maps.stubserver.RegionalTileServer
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AmbientSeederCoordinatorTest {

    /**
     * Temp root for this test: the server serves from "served" under it, and reports are written
     * to "report" under it.
     */
    private lateinit var dir: File
    private lateinit var server: RegionalTileServer
    private lateinit var activity: ComponentActivity

    @Before
    fun setUp() {
        dir = Files.createTempDirectory("ambient-seed").toFile()
        // The server has two regions per data source, so a full warm plan counts 2 regions for
        // each source.
        server = startSeedServer(File(dir, "served"))
        // A real ComponentActivity, because the seed adds a hidden map view to its content (see
        // the cancel test).
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        // The server is closed before its served directory is deleted with the rest of dir.
        server.close()
        dir.deleteRecursively()
        // A seed leaves the engine on data source 2 and points its downloads at the stub server.
        AmbientFixture.resetEngine()
        // Runs last, after the engine reset, so fixture bookkeeping from this test does not leak
        // into the next one.
        RegionalOfflineFixture.forgetTest()
    }

    /**
     * Runs the seed on the looper and returns its result snapshots; onTick is passed through to
     * onLooper so a test can act, for example cancel, while the seed runs.
     */
    private fun seed(seeder: AmbientSeederCoordinator, onTick: () -> Unit = {}) =
        onLooper(onTick) { seeder.seed(AmbientSeederConfig(mapsBaseUrl = server.baseUrl), activity) }

    @Test
    fun seedsBothDataSourcesOverTheStubServer() {
        val seeder = AmbientCache.createSeeder(activity)

        val results = seed(seeder)

        // Results come back in data source order, so results[0] is data source 1 and results[1] is
        // data source 2, as the later tests index them.
        assertEquals(listOf(1, 2), results.map { it.dataSourceId })
        // A warm plan count of 2 matches the two regions startSeedServer adds to each data source.
        assertTrue(results.all { it.success && it.probe.seedReady && it.warmPlanRegionCount == 2 })
        val progress = seeder.progress.value
        assertFalse(progress.running)
        assertEquals(listOf(AmbientSeederStatus.SUCCESS, AmbientSeederStatus.SUCCESS), listOf(progress.ds1.status, progress.ds2.status))
        // Kowloon is a data source 1 region and Vienna a data source 2 region, so both sources
        // fetched packages from this server.
        assertTrue(server.requests.containsAll(listOf("1/package/kowloon.tar.gz", "2/package/vienna.tar.gz")))
    }

    @Test
    fun warmPlanCapsCountriesAndFollowsTheSeed() {
        // Six countries C1..C6, each with a 100-byte province P1 (id c*10+1) and a 200-byte
        // province P2 (id c*10+2): 12 items in all.
        val items = (1..6).flatMap { c ->
            listOf(item(c * 10 + 1, "C$c", "P1", 100L), item(c * 10 + 2, "C$c", "P2", 200L))
        }
        fun plan(seed: Long) = AmbientWarmRegionSelector.select(items, 2, "http://127.0.0.1/maps", 12, maxRegions = 4, seed = seed)

        // With seed 7 and a cap of 4 regions, 6 countries exceed the cap, so the plan keeps 4 of
        // them with one pick each.
        val plan = plan(7L)

        // More countries than the cap: the cap's worth of countries, one region each, the largest.
        assertEquals(6, plan.countriesInCatalog)
        assertEquals(4, plan.groups.size)
        // Each pick covers a country and is its 200-byte P2 region, the larger of the two.
        assertTrue(plan.allPicks.all { it.reason == AmbientWarmPickReason.COUNTRY_COVERAGE && it.totalSize == 200L })
        // The same seed must give an equal plan.
        assertEquals(plan, plan(7L))
        // Over seeds 1..20 at least two different sets of countries are chosen, so the seed does
        // steer which countries make the cap.
        assertTrue((1L..20L).map { s -> plan(s).groups.map { it.country } }.toSet().size > 1)
        // Under the cap every country is covered first, then provinces fill up to the cap.
        val few = AmbientWarmRegionSelector.select(items.take(4), 2, "http://127.0.0.1/maps", 4, maxRegions = 3, seed = 7L)
        // With take(4), only C1 and C2 are present (ids 11, 12, 21, 22), so both countries fit
        // under a cap of 3.
        assertEquals(listOf("C1", "C2"), few.groups.map { it.country })
        assertEquals(3, few.regionCount)
        // Two country picks plus one province pick make up the cap of 3.
        assertEquals(1, few.allPicks.count { it.reason == AmbientWarmPickReason.PROVINCE_LARGEST })
    }

    @Test
    fun spriteAnswering404IsRecordedAsExcluded() {
        // Only the dark style's 2x sprite fails, so the failure is expected on data source 2
        // alone.
        server.fail("maps/dark/sprite@2x.png", 404)
        val seeder = AmbientCache.createSeeder(activity)

        val results = seed(seeder)

        // single() requires that the 404 produced exactly one failure record.
        val failure = seeder.writeFailureReport(File(dir, "report")).failures.single()
        assertEquals(2, failure.dataSourceId)
        assertEquals(AmbientSeederStep.S4_SPRITE_RATIO.name, failure.step)
        assertEquals("EXCLUDED_404", failure.lastErrorCode)
        // A 404 puts the resource's cache key on data source 2's exclusion list, unlike the 500 in
        // serverErrorIsRetriedThenFails.
        assertTrue(failure.cacheKey in AmbientGlyphPrefetchExclusions.readExcludedCacheKeys(activity, 2))
        // The sprite stays missing, so data source 2 is not ready.
        assertFalse(results[1].probe.spritesReady)
        assertEquals(AmbientSeederStatus.FAILED, seeder.progress.value.ds2.status)
        assertEquals(AmbientSeederStatus.SUCCESS, seeder.progress.value.ds1.status)
    }

    @Test
    fun serverErrorIsRetriedThenFails() {
        // A 500 on every request, so no attempt can succeed.
        server.fail("maps/streets/sprite.png", 500)
        val url = "${server.baseUrl}/maps/streets/sprite.png"

        val outcome = onLooper {
            // Called directly with maxAttempts 3 and a 10 ms base delay, so only the retry policy
            // decides the request count.
            AmbientResourceHttp.downloadEntry(
                activity,
                AmbientResourceEntry("sprite:Bright.png", url, url),
                2,
                AmbientSeederRetryPolicy(maxAttempts = 3, baseDelayMs = 10L),
            )
        }

        assertEquals(AmbientResourceHttp.DownloadOutcome.FAILED, outcome)
        // One request per attempt: three attempts, then FAILED.
        assertEquals(3, server.requests.count { it == "maps/streets/sprite.png" })
        // A server error does not exclude the resource; only the 404 case adds a cache key.
        assertTrue(AmbientGlyphPrefetchExclusions.readExcludedCacheKeys(activity, 2).isEmpty())
    }

    @Test
    fun cancelEndsTheRunAsCancelled() {
        val seeder = AmbientCache.createSeeder(activity)
        // Counted before the seed so the test can check that the hidden map view is removed
        // afterwards.
        val content = activity.requireViewById<ViewGroup>(android.R.id.content)
        val views = content.childCount

        val results = seed(seeder) {
            // Cancels once data source 1 has a current warm region, that is, during its region
            // warm step.
            if (seeder.progress.value.ds1.currentWarmRegionLabel != null) seeder.cancel()
        }

        // A cancelled run returns no results at all.
        assertEquals(emptyList<AmbientSeedResultSnapshot>(), results)
        val progress = seeder.progress.value
        assertFalse(progress.running)
        // Data source 2 is also marked CANCELLED, though the cancel came during data source 1's
        // work.
        assertEquals(listOf(AmbientSeederStatus.CANCELLED, AmbientSeederStatus.CANCELLED), listOf(progress.ds1.status, progress.ds2.status))
        // The hidden map is taken off the activity again.
        assertEquals(views, content.childCount)
    }

    @Test
    fun failureReportHoldsTheRunFailuresAndReadiness() {
        // Vienna is a data source 2 region; a 500 on its package fails that region's warm step.
        server.fail("2/package/vienna.tar.gz", 500)
        // A glyph range answering 404, which is expected to be excluded rather than recorded.
        server.fail("fonts/Noto-Regular/7680-7935.pbf", 404)
        val seeder = AmbientCache.createSeeder(activity)
        seed(seeder)

        seeder.writeFailureReport(File(dir, "report"))

        val json = JSONObject(File(dir, "report/failure-report.json").readText())
        val failure = json.getJSONArray("failures").getJSONObject(0)
        // Only the Vienna failure is listed; the glyph 404 adds no entry.
        assertEquals(1, json.getJSONArray("failures").length())
        assertEquals("S2_REGION_WARM", failure.getString("step"))
        assertEquals("Vienna", failure.getString("label"))
        assertEquals("REGION_WARM_FAILED", failure.getString("lastErrorCode"))
        assertEquals(server.baseUrl, json.getJSONObject("lastSeedConfig").getString("mapsBaseUrl"))
        // A glyph answering 404 is excluded, not a failure: data source 2 is ready despite the region.
        val ds2 = json.getJSONArray("seedResults").getJSONObject(1)
        // A failed region makes the result a partial failure while the probe still reports the
        // source seed-ready.
        assertTrue(ds2.getBoolean("partialFailure") && ds2.getJSONObject("probe").getBoolean("seedReady"))
        assertEquals("PARTIAL_FAILURE", json.getJSONObject("progress").getJSONObject("ds2").getString("status"))
        val csv = File(dir, "report/failure-report.csv").readText()
        // The CSV quotes every field: data source, step, label.
        assertTrue(csv.contains("\"2\",\"S2_REGION_WARM\",\"Vienna\""))
        assertTrue(File(dir, "report/failure-summary.txt").readText().contains("ds2 S2_REGION_WARM Vienna: REGION_WARM_FAILED"))
        assertTrue(JSONObject(File(dir, "report/catalog-snapshot.json").readText()).has("ds2"))
        assertTrue(JSONObject(File(dir, "report/readiness-diagnostics.json").readText()).getJSONObject("ds1").getBoolean("seedReady"))
    }

    /**
     * Builds a warm list item in the given country and province, with size as its total size.
     */
    private fun item(id: Int, country: String, province: String, size: Long) =
        AmbientWarmListItem(id, "R$id", country, province, "R$id", "1", size, null)
}
