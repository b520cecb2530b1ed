/*
 * Tests RegionalOfflineClient from RegionalOffline.create against the tile server that
 * RegionalOfflineFixture starts in a temp directory. The tests cover catalog and detail reads,
 * downloads with progress and a foreground hook, preview bundle import, queue control, network
 * loss, tile server changes and the foreground reconcile. Downloads start on the looper through
 * onLooper, and their end is polled with waitFor on the installed list and downloadProgress.
 * server.hold and server.release keep a package request open so that a test can act while a
 * transfer is in flight. Some tests also read or replace DownloadOrchestrator's runningJobs,
 * records and ambientDownloadGate directly.
 */
package ai.garvevel.maps.regionaloffline.release_v2

import ai.garvevel.maps.Garvevel
import ai.garvevel.maps.core.GarvevelMap
import ai.garvevel.maps.core.MapView
import ai.garvevel.maps.core.Style
import ai.garvevel.maps.example.RegionalOfflineFixture
import ai.garvevel.maps.example.RegionalOfflineFixture.KOWLOON
import ai.garvevel.maps.example.RegionalOfflineFixture.LISBON
import ai.garvevel.maps.example.RegionalOfflineFixture.MACAU
import ai.garvevel.maps.example.RegionalOfflineFixture.VIENNA
import ai.garvevel.maps.example.RegionalOfflineFixture.engineTilePaths
import ai.garvevel.maps.example.RegionalOfflineFixture.onLooper
import ai.garvevel.maps.example.RegionalOfflineFixture.packagePath
import ai.garvevel.maps.example.RegionalOfflineFixture.setOnline
import ai.garvevel.maps.example.RegionalOfflineFixture.waitFor
import ai.garvevel.maps.regionaloffline.release_v2.client.DownloadAction
import ai.garvevel.maps.regionaloffline.release_v2.client.DownloadForegroundHook
import ai.garvevel.maps.regionaloffline.release_v2.client.OfflineDataSource
import ai.garvevel.maps.regionaloffline.release_v2.client.OfflineDownloadProgress
import ai.garvevel.maps.regionaloffline.release_v2.client.OfflineDownloadProgressListener
import ai.garvevel.maps.regionaloffline.release_v2.client.OfflineDownloadState
import ai.garvevel.maps.regionaloffline.release_v2.client.RegionalOffline
import ai.garvevel.maps.regionaloffline.release_v2.client.RegionalOfflineClient
import ai.garvevel.maps.regionaloffline.release_v2.client.RegionalOfflineConfig
import ai.garvevel.maps.regionaloffline.release_v2.internal.DownloadOrchestrator
import ai.garvevel.maps.regionaloffline.release_v2.internal.DownloadTaskRecord
import ai.garvevel.maps.regionaloffline.release_v2.internal.DownloadTaskState
import ai.garvevel.maps.regionaloffline.release_v2.preview.RegionalOfflineMapStyleCoordinator
import ai.garvevel.maps.storage.FileSource
import ai.garvevel.maps.stubserver.RegionalTileServer
import ai.garvevel.maps.stubserver.StubRegion
import ai.garvevel.maps.style.NGLWellKnownTileServer
import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The client's jobs through [RegionalOffline.create] against the tile server replacement. */
@RunWith(RobolectricTestRunner::class)
class RegionalOfflineClientTest {

    private lateinit var app: Application
    private lateinit var dir: File
    private lateinit var server: RegionalTileServer

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // Fresh temp directory per test; the fixture serves from it and tearDown deletes it after
        // closing the server.
        dir = Files.createTempDirectory("regional-offline").toFile()
        server = RegionalOfflineFixture.start(app, dir)
    }

    @After
    fun tearDown() {
        server.close()
        dir.deleteRecursively()
        // Clears fixture state last, after the server is closed, so no request from this test
        // reaches the next one.
        RegionalOfflineFixture.forgetTest()
    }

    /**
     * Root of installed data; each data source keeps its own folder under it, ds1 or ds2.
     */
    private fun regionsRoot() = File(FileSource.getResourcesCachePath(app), "regional_offline")

    private fun installed(client: RegionalOfflineClient) = client.listInstalledRegions().map { it.regionId }

    /**
     * Null once the region has no entry in the published progress map, for example after it is
     * installed.
     */
    private fun state(client: RegionalOfflineClient, region: StubRegion) = client.downloadProgress.value[region.id]?.state

    private fun downloadAndWait(client: RegionalOfflineClient, region: StubRegion, clearBefore: Boolean = false) {
        assertTrue(onLooper { client.download(region.id, clearBefore) }.isSuccess)
        // Waits for both conditions: the region is installed and its progress entry is gone, so
        // the next step sees no leftover entry.
        waitFor("${region.name} installed") { region.id in installed(client) && region.id !in client.downloadProgress.value }
    }

    /** Starts [region]'s download and pauses it while its package is in transfer. */
    private fun pausedInTransfer(client: RegionalOfflineClient, region: StubRegion) {
        // Held before the download starts, so the package request stays open and the task stays in
        // DOWNLOADING_PACKAGE.
        server.hold(packagePath(region))
        assertTrue(onLooper { client.download(region.id) }.isSuccess)
        // Once the package path is in the request log, the transfer has started and the pause
        // lands mid-transfer.
        waitFor("the transfer") { packagePath(region) in server.requests }
        assertEquals(OfflineDownloadState.DOWNLOADING_PACKAGE, client.queueRecordFor(region.id)!!.state)
        client.controlDownload(region.id, DownloadAction.PAUSE)
        // Released only after the pause, so the transfer ends under a paused task and leaves
        // PAUSED_USER rather than an install.
        server.release(packagePath(region))
        waitFor("the pause") { state(client, region) == OfflineDownloadState.PAUSED_USER }
    }

    private fun map(context: Context): GarvevelMap {
        var map: GarvevelMap? = null
        // getMapAsync delivers the map in a callback; waitFor polls until it has arrived.
        MapView(context).getMapAsync { map = it }
        waitFor("the map") { map != null }
        return map!!
    }

    @Test
    fun createsAClientOnTheTileServersDataSourceAndReadsItsCatalog() {
        val client = RegionalOffline.create(app, server.baseUrl)

        val catalog = onLooper { client.fetchRegionList() }.getOrThrow()
        // Data source 1 lists three regions: 101 is Kowloon, 102 Macau and 103 Lisbon, as the
        // install paths below show.
        assertEquals(listOf(101, 102, 103), catalog.map { it.regionId })
        assertEquals(listOf("Kowloon", "HK", "3"), catalog[0].let { listOf(it.name, it.adminL0, it.version) })
        assertTrue(catalog.all { it.totalSize > 0 })
        val detail = onLooper { client.fetchRegionDetail(MACAU.id) }.getOrThrow()
        assertEquals("macau.tar.gz", detail.detail!!.packages.single().tarName)
        assertEquals(MACAU.id, JSONObject(detail.detailJson!!).getInt("region_id"))
        // A region the server does not know is a failed Result, not an exception.
        assertEquals("HTTP 404 Not Found", onLooper { client.fetchRegionDetail(999) }.exceptionOrNull()!!.message)
        // The catalog comes from 1/basic/regions.gz and Macau's detail from
        // 1/basic/regions/102.gz, both under data source 1.
        assertTrue(server.requests.containsAll(listOf("1/basic/regions.gz", "1/basic/regions/102.gz")))

        // The engine's tile server picks data source 2: its catalog, and its bundle for the config.
        Garvevel.setTileServer(NGLWellKnownTileServer.NGLMapTiler)
        // The config follows the engine's current tile server: MapTiler maps to MAP_TILER, whose
        // bundle is the ds2 manifest.
        val config = RegionalOfflineConfig.fromCurrentTileServer(server.baseUrl)
        assertEquals(OfflineDataSource.MAP_TILER, config.dataSource)
        assertEquals("${server.baseUrl}/ambient/ambient-ds2-1.0.0.json", config.ambientBundleForActiveSource().manifestUrl)
        val ds2 = RegionalOffline.create(app, config)
        // Data source 2's catalog holds only Vienna.
        assertEquals(listOf(VIENNA.id), onLooper { ds2.fetchRegionList() }.getOrThrow().map { it.regionId })
        assertTrue("2/basic/regions.gz" in server.requests)
    }

    @Test
    fun downloadInstallsTheRegionForTheEngineWithProgressAndTheForegroundHook() {
        val client = RegionalOffline.create(app, server.baseUrl)
        val started = CopyOnWriteArrayList<String>()
        val stopped = CopyOnWriteArrayList<String>()
        val established = AtomicBoolean(false)
        client.setDownloadForegroundHook(object : DownloadForegroundHook {
            override fun startForegroundService(context: Context) { started += "start" }
            override fun stopForegroundService(context: Context) { stopped += "stop" }
            // The service reaches the foreground only after the first question.
            override fun isForegroundEstablished() = established.getAndSet(true)
        })
        // Keeps only Kowloon's progress events.
        val heard = mutableListOf<OfflineDownloadProgress>()
        client.addDownloadProgressListener(object : OfflineDownloadProgressListener {
            override fun onDownloadProgress(progressByRegionId: Map<Int, OfflineDownloadProgress>) {
                progressByRegionId[KOWLOON.id]?.let { heard += it }
            }
        })

        // No download page was opened: the download itself imports the preview bundle first.
        server.hold(packagePath(KOWLOON))
        assertTrue(onLooper { client.download(KOWLOON.id) }.isSuccess)
        waitFor("the transfer") { heard.any { it.state == OfflineDownloadState.DOWNLOADING_PACKAGE } }
        // The bundle is already ready while the package is still in transfer, so the import ran
        // before the package download.
        assertTrue(client.previewBundleImportStatus().previewBundleReady)
        assertEquals(OfflineDownloadState.DOWNLOADING_PACKAGE, client.queueRecordFor(KOWLOON.id)!!.state)
        server.release(packagePath(KOWLOON))
        waitFor("Kowloon installed") { KOWLOON.id in installed(client) && KOWLOON.id !in client.downloadProgress.value }

        // A finished task leaves the queue.
        assertNull(client.queueRecordFor(KOWLOON.id))
        with(client.listInstalledRegions().single()) {
            assertEquals(listOf("Kowloon", "3", "true"), listOf(displayName, regionVersion, allTarsOk.toString()))
        }
        assertTrue(client.hasInstalledOfflineRegions())
        val db = File(regionsRoot(), "ds1/101/kowloon/kowloon.db")
        // The engine picks up the new database path asynchronously, hence waitFor.
        waitFor("the engine's tile paths") { engineTilePaths(app) == listOf(db.absolutePath) }
        // The ds1 manifest lists the same database path that the engine was given.
        assertEquals(listOf(db.absolutePath), JSONObject(File(regionsRoot(), "ds1/manifest.json").readText()).getJSONArray("regional_tile_dbs").let { a -> List(a.length()) { a.getString(it) } })
        assertEquals("3", client.loadOfflineDetail(KOWLOON.id).detail!!.version)
        assertEquals(listOf("kowloon.tar.gz"), client.loadOfflineDetail(KOWLOON.id).detail!!.packages.map { it.tarName })
        waitFor("the service stopped") { stopped.isNotEmpty() }
        // The hook started the service exactly once and stopped it after the install.
        assertEquals(listOf("start"), started)

        // The map is focused on the installed region's bounds; a region not installed leaves it.
        val map = map(app)
        // Returns true for an installed region and moves the camera target to the values checked
        // below.
        assertTrue(client.focusPreviewRegion(map, KOWLOON.id))
        assertEquals(22.32, map.cameraPosition.target!!.latitude, 1e-9)
        assertEquals(114.19, map.cameraPosition.target!!.longitude, 1e-9)
        // Macau is not installed, so focusing it returns false.
        assertFalse(client.focusPreviewRegion(map, MACAU.id))

        // A later download and a later client use the imported bundle: it is fetched once.
        downloadAndWait(RegionalOffline.create(app, server.baseUrl), LISBON)
        // The ds1 bundle database was fetched once across both clients and both downloads.
        assertEquals(1, server.requests.count { it == "ambient/ambient-ds1-1.0.0.db.gz" })
        val snapshot = onLooper { client.queryRegions() }.getOrThrow()
        assertEquals(listOf(101, 102, 103), snapshot.catalog.map { it.regionId })
        // Kowloon and Lisbon are installed; Macau appears only in the catalog.
        assertEquals(listOf(101, 103), snapshot.installed.map { it.regionId })
        assertTrue(snapshot.previewStylesReady && snapshot.canBindOfflineMap)
    }

    @Test
    fun downloadWithClearBeforeReplacesTheRegionFolder() {
        val client = RegionalOffline.create(app, server.baseUrl)
        downloadAndWait(client, KOWLOON)
        // A folder the install does not create, inside Kowloon's region folder.
        val stray = File(regionsRoot(), "ds1/101/old/old.db").apply { parentFile!!.mkdirs(); writeText("old") }

        downloadAndWait(client, KOWLOON)
        // A plain re-download leaves unrelated files in the region folder.
        assertTrue(stray.isFile)
        downloadAndWait(client, KOWLOON, clearBefore = true)

        // With clearBefore the region folder is replaced, so the stray folder is gone and a fresh
        // Kowloon database is in place.
        assertFalse(stray.exists())
        assertEquals(listOf(101), installed(client))
        assertTrue(File(regionsRoot(), "ds1/101/kowloon/kowloon.db").isFile)
    }

    @Test
    fun downloadPageImportsThePreviewBundleOnce() {
        val client = RegionalOffline.create(app, server.baseUrl)
        // Before any import, the client does not allow a region download to be enqueued.
        assertFalse(client.offlinePreviewResourceStatus().canEnqueueRegionDownload)
        val page = Robolectric.buildActivity(ComponentActivity::class.java).setup()

        // Opening the download page starts the preview bundle import; waitFor polls until it is
        // done.
        client.beginDownloadPage(page.get())
        waitFor("the import") { client.previewBundleImportStatus().previewBundleReady }

        with(client.offlinePreviewResourceStatus()) {
            assertTrue(previewStylesReady && canEnqueueRegionDownload && canBindOfflineMap)
            assertEquals(listOf("Bright", "Dark"), cachedPreviewStyleNames)
        }
        // The import writes a marker in the data source folder holding the bundle version and the
        // number of imported entries.
        val marker = JSONObject(File(regionsRoot(), "ds1/.preview_resources.json").readText())
        assertEquals("1.0.0", marker.getString("bundleVersion"))
        assertEquals(10, marker.getInt("importedCount"))
        // Reopened or resumed, the page finds the marker and fetches nothing again.
        client.endDownloadPage()
        client.beginDownloadPage(page.get())
        page.pause().resume()
        page.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        // Only one bundle database request was made despite the page being reopened, paused,
        // resumed and destroyed.
        assertEquals(1, server.requests.count { it.startsWith("ambient/") && it.endsWith(".db.gz") })
        assertTrue(client.previewBundleImportStatus().previewBundleReady)
    }

    @Test
    fun pauseResumeCancelAndDeleteControlTheDownloads() {
        val client = RegionalOffline.create(app, server.baseUrl)
        pausedInTransfer(client, MACAU)
        assertEquals(OfflineDownloadState.PAUSED_USER, client.queueRecordFor(MACAU.id)!!.state)
        // While paused, no region.json exists, so nothing is installed for Macau yet.
        assertFalse(File(regionsRoot(), "ds1/102/region.json").exists())

        client.controlDownload(MACAU.id, DownloadAction.RESUME)
        waitFor("Macau installed") { MACAU.id in installed(client) && MACAU.id !in client.downloadProgress.value }

        // Cancel a download in transfer: it is gone from the queue and nothing is installed.
        server.hold(packagePath(LISBON))
        assertTrue(onLooper { client.download(LISBON.id) }.isSuccess)
        waitFor("the transfer") { packagePath(LISBON) in server.requests }
        // single(): the held Lisbon transfer is the only running job.
        val transfer = DownloadOrchestrator.runningJobs.values.single()
        client.controlDownload(LISBON.id, DownloadAction.CANCEL)
        server.release(packagePath(LISBON))
        // Waits until the cancelled job has completed before checking the queue.
        waitFor("the cancelled transfer's end") { transfer.isCompleted }
        assertNull(client.queueRecordFor(LISBON.id))
        assertFalse(LISBON.id in client.downloadProgress.value)
        // Resuming a cancelled region has no effect: no queue record comes back.
        client.controlDownload(LISBON.id, DownloadAction.RESUME)
        assertNull(client.queueRecordFor(LISBON.id))
        assertEquals(listOf(102), installed(client))

        // Deleting an installed region removes its folder and, asynchronously, its path from the
        // engine.
        client.controlDownload(MACAU.id, DownloadAction.DELETE)
        waitFor("the engine sync") { engineTilePaths(app).isEmpty() }
        assertEquals(emptyList<Int>(), installed(client))
        assertFalse(client.hasInstalledOfflineRegions())
        assertFalse(File(regionsRoot(), "ds1/102").exists())
    }

    @Test
    fun aRegionDownloadedAgainRightAfterItsCancelKeepsItsNewJob() {
        val client = RegionalOffline.create(app, server.baseUrl)
        server.hold(packagePath(LISBON))
        assertTrue(onLooper { client.download(LISBON.id) }.isSuccess)
        waitFor("the transfer") { packagePath(LISBON) in server.requests }
        // The job of the first Lisbon download, taken before cancelling it.
        val cancelled = DownloadOrchestrator.runningJobs.values.single()
        val cancelledEnded = AtomicBoolean()
        client.controlDownload(LISBON.id, DownloadAction.CANCEL)
        // Runs after the orchestrator's own completion handler, registered when the job started.
        cancelled.invokeOnCompletion { cancelledEnded.set(true) }

        // The new download waits at the bundle gate until the cancelled transfer has ended.
        val gate = DownloadOrchestrator.ambientDownloadGate!!
        val gateOpen = CompletableDeferred<Unit>()
        DownloadOrchestrator.ambientDownloadGate = { gateOpen.await(); gate() }
        assertTrue(onLooper { client.download(LISBON.id) }.isSuccess)
        // Exactly one job is listed after the second download.
        val again = DownloadOrchestrator.runningJobs.values.single()
        server.release(packagePath(LISBON))
        // Releasing the package lets the cancelled job finish and run its completion handlers.
        waitFor("the cancelled transfer's end") { cancelledEnded.get() }

        // The finished cancelled job must not have removed the new job, which is still the one
        // listed.
        assertSame(again, DownloadOrchestrator.runningJobs.values.singleOrNull())
        // Opening the gate lets the new download go on to install Lisbon.
        gateOpen.complete(Unit)
        waitFor("Lisbon installed") { LISBON.id in installed(client) && LISBON.id !in client.downloadProgress.value }
    }

    @Test
    fun networkLossPausesDownloadsAndItsReturnResumesThem() {
        val client = RegionalOffline.create(app, server.baseUrl)
        downloadAndWait(client, LISBON)
        // Switches the fixture's connectivity to offline for the app.
        setOnline(app, false)

        // Offline the catalog is skipped, and a download waits for the network.
        val snapshot = onLooper { client.queryRegions() }.getOrThrow()
        // Offline the snapshot's catalog is empty, while the installed list still reads Lisbon
        // (103) from disk.
        assertEquals(emptyList<Int>(), snapshot.catalog.map { it.regionId })
        assertEquals(listOf(103), snapshot.installed.map { it.regionId })
        assertTrue(onLooper { client.download(KOWLOON.id) }.isSuccess)
        // The download call succeeds but the task waits in PAUSED_NETWORK, and no package request
        // is made.
        assertEquals(OfflineDownloadState.PAUSED_NETWORK, client.queueRecordFor(KOWLOON.id)!!.state)
        assertFalse(packagePath(KOWLOON) in server.requests)
        setOnline(app, true)
        // Coming back online resumes the waiting Kowloon task through to its install.
        waitFor("Kowloon installed") { KOWLOON.id in installed(client) }

        // The network drops during a transfer: paused, then resumed when it returns.
        server.hold(packagePath(MACAU))
        onLooper { client.download(MACAU.id) }
        waitFor("the transfer") { packagePath(MACAU) in server.requests }
        // Going offline while the Macau transfer is held, then releasing it, ends the transfer
        // under the network pause.
        setOnline(app, false)
        server.release(packagePath(MACAU))
        waitFor("the network pause") { state(client, MACAU) == OfflineDownloadState.PAUSED_NETWORK }
        assertFalse(MACAU.id in installed(client))
        setOnline(app, true)
        waitFor("Macau installed") { MACAU.id in installed(client) && MACAU.id !in client.downloadProgress.value }
    }

    @Test
    fun tileServerChangeReloadsMapStylesAndSwitchesTheDataSource() {
        // The engine instance is created first.
        Garvevel.getInstance(app, null)
        val client = RegionalOffline.create(app, server.baseUrl)
        downloadAndWait(client, KOWLOON)
        waitFor("the engine's tile paths") { engineTilePaths(app).size == 1 }
        // Sets up data source 1 with Kowloon installed and Macau paused mid-transfer, to check
        // that both return after switching back.
        pausedInTransfer(client, MACAU)
        val map = map(app)
        map.setStyle(Style.getPredefinedStyle("Dark"))
        shadowOf(Looper.getMainLooper()).idle()
        var listened = 0
        @Suppress("DEPRECATION")
        RegionalOffline.addOnTileServerChangedListener { listened++ }

        Garvevel.setTileServer(NGLWellKnownTileServer.NGLMapTiler)
        // Changing the tile server is followed by this call, which triggers the style reload
        // waited on below.
        RegionalOffline.onTileServerChanged()
        // The Dark style is reloaded from the new tile server's scheme.
        waitFor("the reload") { map.style.uri == "maptiler://styles/dark" }

        // Installed regions, the engine's tile paths and the download queue are those of data source 2.
        assertEquals(emptyList<String>(), engineTilePaths(app))
        assertEquals(1, listened)
        assertEquals(emptyList<Int>(), installed(client))
        assertFalse(client.hasInstalledOfflineRegions())
        // Data source 2 has no installed regions, tile paths or queue, so Macau's paused task is
        // not visible here.
        assertEquals(emptyMap<Int, Any>(), client.downloadProgress.value)
        assertNull(client.queueRecordFor(MACAU.id))

        // Back on the map page, a style the engine failed to load is loaded again.
        val failed = map.style
        // Marks the current style as failed; onMapViewResume then loads it again as a new style
        // object with the same URI.
        RegionalOfflineMapStyleCoordinator.onStyleLoadFailed(map)
        RegionalOffline.onMapViewResume(app)
        waitFor("the retry") { map.style !== failed }
        assertEquals("maptiler://styles/dark", map.style.uri)

        Garvevel.setTileServer(NGLWellKnownTileServer.NGLTomTom)
        RegionalOffline.onTileServerChanged()
        waitFor("the reload") { map.style.uri == "tomtom://styles/dark" }
        // Switching back to TomTom restores data source 1: Kowloon installed, one tile path, and
        // Macau paused again.
        assertEquals(listOf(KOWLOON.id), installed(client))
        assertEquals(1, engineTilePaths(app).size)
        waitFor("the data source 1 queue") { state(client, MACAU) == OfflineDownloadState.PAUSED_USER }
        assertEquals(OfflineDownloadState.PAUSED_USER, client.queueRecordFor(MACAU.id)!!.state)
    }

    @Test
    fun aDownloadAfterATileServerChangeImportsThePreviewBundleOfTheNewDataSource() {
        // Writes a data source 2 preview bundle into the served ambient folder, so the server can
        // answer the MapTiler bundle request.
        RegionalOfflineFixture.exportPreviewBundle(app, File(dir, "served/ambient"), ds = 2)
        Garvevel.getInstance(app, null)
        Garvevel.setTileServer(NGLWellKnownTileServer.NGLTomTom)
        val client = RegionalOffline.create(app, server.baseUrl)
        val page = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        // On TomTom, the download page imports data source 1's bundle.
        client.beginDownloadPage(page.get())
        waitFor("the import") { client.previewBundleImportStatus().previewBundleReady }
        client.endDownloadPage()

        Garvevel.setTileServer(NGLWellKnownTileServer.NGLMapTiler)
        RegionalOffline.onTileServerChanged()
        shadowOf(Looper.getMainLooper()).idle()
        // After switching to MapTiler, data source 2 has no imported bundle yet, so the status
        // reads not ready.
        assertFalse(client.previewBundleImportStatus().previewBundleReady)

        // The Vienna download imports the data source 2 bundle first, and writes the marker in the
        // ds2 folder.
        downloadAndWait(client, VIENNA)
        assertTrue("ambient/ambient-ds2-1.0.0.db.gz" in server.requests)
        assertTrue(File(regionsRoot(), "ds2/.preview_resources.json").isFile)
        assertTrue(client.previewBundleImportStatus().previewBundleReady)
    }

    @Test
    fun returningToTheForegroundReconcilesTheDownloadQueue() {
        // install lets the library observe activity lifecycle, which the reconcile below relies
        // on.
        RegionalOffline.install(app)
        // Before any client exists the reconcile has nothing to do.
        val first = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val client = RegionalOffline.create(app, server.baseUrl)
        val detailJson = onLooper { client.fetchRegionDetail(KOWLOON.id) }.getOrThrow().detailJson!!
        // A task left downloading without a running job, and one left queued.
        fun record(region: StubRegion, state: DownloadTaskState) {
            DownloadOrchestrator.records[DownloadOrchestrator.TaskKey(1, region.id)] =
                DownloadTaskRecord(region.id, 1, state, false, if (region == KOWLOON) detailJson else "{}", totalBytes = 400L, updatedAt = 0L)
        }
        record(KOWLOON, DownloadTaskState.QUEUED)
        record(MACAU, DownloadTaskState.DOWNLOADING_PACKAGE)

        // Stopping the only activity and then starting a new one is the return to the foreground.
        first.pause().stop()
        Robolectric.buildActivity(ComponentActivity::class.java).setup()

        // The QUEUED Kowloon task is started and runs through to its install.
        waitFor("Kowloon installed") { KOWLOON.id in installed(client) }
        // The Macau task, left in DOWNLOADING_PACKAGE with no job, is turned into PAUSED_USER, and
        // that state is also published to downloadProgress.
        assertEquals(OfflineDownloadState.PAUSED_USER, client.queueRecordFor(MACAU.id)!!.state)
        waitFor("the published state") { state(client, MACAU) == OfflineDownloadState.PAUSED_USER }
    }
}
