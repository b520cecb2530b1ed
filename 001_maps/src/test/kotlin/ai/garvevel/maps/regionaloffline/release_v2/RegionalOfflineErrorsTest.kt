/*
 * Checks how the regional offline client reacts when a region package is missing or malformed,
 * free storage is too low, the ambient bundle manifest names the other data source or an older
 * version, or a bundle's resources table is empty. Each test gets a new temp directory, a stub
 * tile server started over it and a client pointed at the server's base URL. Tests change what the
 * server returns by overwriting files under served/ or by calling fail. They then read the
 * client's download progress, queue records, import status and the files it leaves on disk.
 */
package ai.garvevel.maps.regionaloffline.release_v2

import ai.garvevel.maps.example.RegionalOfflineFixture
import ai.garvevel.maps.example.RegionalOfflineFixture.KOWLOON
import ai.garvevel.maps.example.RegionalOfflineFixture.MACAU
import ai.garvevel.maps.example.RegionalOfflineFixture.onLooper
import ai.garvevel.maps.example.RegionalOfflineFixture.packagePath
import ai.garvevel.maps.example.RegionalOfflineFixture.setFreeStorage
import ai.garvevel.maps.example.RegionalOfflineFixture.waitFor
import ai.garvevel.maps.regionaloffline.release_v2.client.DownloadAction
import ai.garvevel.maps.regionaloffline.release_v2.client.OfflineDownloadProgress
import ai.garvevel.maps.regionaloffline.release_v2.client.OfflineDownloadState
import ai.garvevel.maps.regionaloffline.release_v2.client.PreviewBundleImportStatus
import ai.garvevel.maps.regionaloffline.release_v2.client.RegionalOffline
import ai.garvevel.maps.regionaloffline.ambient.bundle.AmbientResourceImporter.AmbientImportException
import ai.garvevel.maps.regionaloffline.release_v2.client.RegionalOfflineClient
import ai.garvevel.maps.regionaloffline.release_v2.client.RegionalOfflineConfig
import ai.garvevel.maps.regionaloffline.release_v2.preview.store.PreviewResourceImporter
import ai.garvevel.maps.regionaloffline.release_v2.preview.store.PreviewResourceStore
import ai.garvevel.maps.storage.FileSource
import ai.garvevel.maps.stubserver.RegionalTileServer
import ai.garvevel.maps.stubserver.StubRegion
import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.activity.ComponentActivity
import java.io.File
import java.nio.file.Files
import java.util.zip.GZIPOutputStream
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
import org.robolectric.RuntimeEnvironment

/** What the download and bundle jobs do when the server, the package, the host or the bundle lets them down. */
@RunWith(RobolectricTestRunner::class)
class RegionalOfflineErrorsTest {

    /**
     * All four are set again in setUp before every test, so no state carries over from one test to
     * the next.
     */
    private lateinit var app: Application
    private lateinit var dir: File
    private lateinit var server: RegionalTileServer
    private lateinit var client: RegionalOfflineClient

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // A fresh directory per test keeps one test's served files and caches out of the next;
        // tearDown deletes it.
        dir = Files.createTempDirectory("regional-offline").toFile()
        server = RegionalOfflineFixture.start(app, dir)
        // The client is created after the server starts, because it needs the server's base URL.
        client = RegionalOffline.create(app, server.baseUrl)
    }

    @After
    fun tearDown() {
        // The server is closed before its directory is deleted, and the fixture's per-test state
        // is dropped last.
        server.close()
        dir.deleteRecursively()
        RegionalOfflineFixture.forgetTest()
    }

    /**
     * Maps a server path to the file under dir/served that the test overwrites to change what that
     * path returns.
     */
    private fun served(path: String) = File(dir, "served/$path")

    /**
     * Starts a region download and polls its progress until the state is FAILED or FAILED_STORAGE.
     * The final `!!` cannot fail, because a null progress has a null state, which is not in the
     * set, so the wait only ends on a non-null failed record. A download that installs never
     * satisfies this wait.
     */
    private fun endState(region: StubRegion): OfflineDownloadProgress {
        // The Result returned by download must be a success; the failure these tests expect shows
        // only later in the progress map.
        assertTrue(onLooper { client.download(region.id) }.isSuccess)
        var progress: OfflineDownloadProgress? = null
        waitFor("${region.name} to stop") {
            progress = client.downloadProgress.value[region.id]
            progress?.state in setOf(OfflineDownloadState.FAILED, OfflineDownloadState.FAILED_STORAGE)
        }
        return progress!!
    }

    @Test
    fun missingOrCorruptPackageFailsTheDownload() {
        // Kowloon's package request is answered with HTTP 404.
        server.fail(packagePath(KOWLOON), 404)
        // Macau's package is served as plain text, and parent directories are created first
        // because the served subfolder may not exist yet.
        served(packagePath(MACAU)).apply { parentFile!!.mkdirs() }.writeText("not a package")

        // A 404 surfaces as an error message that starts with the status line.
        assertTrue(endState(KOWLOON).errorMessage!!.startsWith("HTTP 404"))
        // The malformed package is reported with a message that names macau.
        assertTrue(endState(MACAU).errorMessage!!.contains("macau"))

        // Neither failed region is listed as installed.
        assertEquals(emptyList<Int>(), client.listInstalledRegions().map { it.regionId })
        assertFalse(client.hasInstalledOfflineRegions())
        val regions = File(FileSource.getResourcesCachePath(app), "regional_offline/ds1")
        // Region directory 102 keeps a region.json whose tars entry for macau.tar.gz records the
        // FAILED status.
        assertEquals("FAILED", JSONObject(File(regions, "102/region.json").readText()).getJSONObject("tars").getJSONObject("macau.tar.gz").getString("status"))
        // The partial download file is gone after the failure.
        assertFalse(File(regions, "102/.macau.pkg.download").exists())
    }

    @Test
    fun lowStorageStopsTheDownloadUntilSpaceIsFreed() {
        // 50L shl 20 is 50 × 1,048,576 = 52,428,800 bytes, or 50 MiB of free storage.
        setFreeStorage(app, 50L shl 20)

        val failed = endState(KOWLOON)

        // The low-storage error message says how much space is needed.
        assertTrue(failed.errorMessage!!.contains("need"))
        assertEquals(OfflineDownloadState.FAILED_STORAGE, client.queueRecordFor(KOWLOON.id)!!.state)
        // The storage check runs before any request, so the package path never reaches the server.
        assertFalse(packagePath(KOWLOON) in server.requests)
        // Resuming while space is still short leaves the record in FAILED_STORAGE.
        client.controlDownload(KOWLOON.id, DownloadAction.RESUME)
        assertEquals(OfflineDownloadState.FAILED_STORAGE, client.queueRecordFor(KOWLOON.id)!!.state)

        // 4L shl 30 is 4 GiB; with that much free, the same RESUME goes ahead.
        setFreeStorage(app, 4L shl 30)
        client.controlDownload(KOWLOON.id, DownloadAction.RESUME)
        // The resumed download runs until Kowloon is listed as installed.
        waitFor("Kowloon installed") { client.listInstalledRegions().any { it.regionId == KOWLOON.id } }
    }

    @Test
    fun bundleOfTheOtherDataSourceOrAnOlderVersionIsRefused() {
        // This is the manifest of data source 1's bundle at version 1.0.0.
        val manifest = served("ambient/ambient-ds1-1.0.0.json")
        // The untouched text is kept, so each edit starts from it and the manifest can be restored
        // later.
        val original = manifest.readText()
        // Every call re-parses the original text, so edits do not pile up from one call to the
        // next.
        fun serveManifest(edit: JSONObject.() -> Unit) = manifest.writeText(JSONObject(original).apply(edit).toString())
        // A real activity that has gone through setup serves as the download page.
        val page = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Ends any open page, then opens it again, so each call starts a new bundle import, and
        // waits until the given import-status condition holds.
        fun openPage(until: PreviewBundleImportStatus.() -> Boolean) {
            client.endDownloadPage()
            client.beginDownloadPage(page)
            waitFor("the import") { client.previewBundleImportStatus().until() }
        }

        // The server's data source 1 manifest describes a data source 2 bundle.
        serveManifest { put("dataSourceId", 2) }
        // The mismatch shows up as an error code rather than a ready bundle.
        openPage { lastErrorCode != null }
        with(client.previewBundleImportStatus()) {
            assertEquals("AMBIENT_BUNDLE_MISMATCH", lastErrorCode)
            // The bundle is neither ready nor marked recoverable.
            assertFalse(previewBundleReady || recoverable)
        }
        // No .db.gz was fetched, so the mismatch was caught from the manifest alone.
        assertFalse(server.requests.any { it.endsWith(".db.gz") })
        // A download waiting for the bundle fails with it.
        assertTrue(endState(KOWLOON).errorMessage!!.contains("dataSourceId=2"))

        // Bundle 2.0.0 is imported; the device then loses it, and the server offers 1.0.0 again.
        serveManifest { put("bundleVersion", "2.0.0").put("bundleVersionNumeric", 2_000_000) }
        // Version 2.0.0 (numeric 2_000_000) imports and becomes ready.
        openPage { previewBundleReady }
        // Deleting the installed database must succeed, which proves the import wrote it.
        assertTrue(File(FileSource.getResourcesCachePath(app), "regional_offline/ds1/preview_resources.db").delete())
        // The server now offers version 1.0.0 again.
        manifest.writeText(original)
        // Even with no database on disk, the client refuses the older version. This means the
        // higher version it imported earlier is remembered somewhere other than the deleted file.
        openPage { lastErrorCode != null }
        with(client.previewBundleImportStatus()) {
            assertEquals("AMBIENT_BUNDLE_DOWNGRADE", lastErrorCode)
            assertFalse(previewBundleReady || recoverable)
        }
        // With the bundle refused, no region download can be queued.
        assertFalse(client.offlinePreviewResourceStatus().canEnqueueRegionDownload)
        client.endDownloadPage()
    }

    @Test
    fun aBundleWithNoRowsLeavesTheImportedOneInPlace() {
        // This is the ambient bundle configuration for the active data source on this server.
        val config = RegionalOfflineConfig.fromCurrentTileServer(server.baseUrl).ambientBundleForActiveSource()
        // Each call imports the served bundle on the looper and returns the importer's Result.
        fun import() = onLooper { PreviewResourceImporter.importBundle(app, config) }
        // The bundle as first served holds 10 resources.
        assertEquals(10, import().getOrThrow().importedCount)

        // The server's bundle is now a database whose resources table holds no rows.
        val empty = File(dir, "empty.db")
        // The new database has the resources table with url and data columns but no rows.
        SQLiteDatabase.openOrCreateDatabase(empty, null).use { it.execSQL("CREATE TABLE resources (url TEXT, data BLOB)") }
        // The empty database is gzipped over the served bundle file.
        GZIPOutputStream(served("ambient/ambient-ds1-1.0.0.db.gz").outputStream()).use { it.write(empty.readBytes()) }

        // The import fails with AMBIENT_IMPORT_WRITE_FAILED. A success or another exception type
        // would fail the test at the cast.
        assertEquals("AMBIENT_IMPORT_WRITE_FAILED", (import().exceptionOrNull() as AmbientImportException).errorCode)
        val installed = File(FileSource.getResourcesCachePath(app), "regional_offline/ds1/preview_resources.db")
        // The 10 resources imported earlier are still in the installed database.
        assertEquals(10, PreviewResourceStore.countCachedResources(installed))
    }
}
