/*
 * Drives the regional offline client under Robolectric against the fixture's stub tile server,
 * printing what each call returns instead of asserting on it. The calls run in a fixed order:
 * engine and SDK setup, catalog fetch, opening the download page (which imports the preview
 * bundle), a full download, focusing a map, a second download that is paused, resumed and
 * cancelled, a delete, closing the page, and a tile server switch. Suspending calls go through
 * onLooper so the main looper keeps turning while they wait. State changes are observed by polling
 * with waitFor, which idles the looper until its condition holds.
 */
package ai.garvevel.maps.example

import ai.garvevel.maps.Garvevel
import ai.garvevel.maps.core.GarvevelMap
import ai.garvevel.maps.core.MapView
import ai.garvevel.maps.core.Style
import ai.garvevel.maps.example.RegionalOfflineFixture.KOWLOON
import ai.garvevel.maps.example.RegionalOfflineFixture.MACAU
import ai.garvevel.maps.example.RegionalOfflineFixture.onLooper
import ai.garvevel.maps.example.RegionalOfflineFixture.packagePath
import ai.garvevel.maps.example.RegionalOfflineFixture.waitFor
import ai.garvevel.maps.regionaloffline.release_v2.client.DownloadAction
import ai.garvevel.maps.regionaloffline.release_v2.client.DownloadForegroundHook
import ai.garvevel.maps.regionaloffline.release_v2.client.OfflineDownloadState
import ai.garvevel.maps.regionaloffline.release_v2.client.RegionalOffline
import ai.garvevel.maps.style.NGLWellKnownTileServer
import android.content.Context
import androidx.activity.ComponentActivity
import java.nio.file.Files
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The regional offline SDK as an app uses it, against the tile server replacement: prints what each call returns. */
@RunWith(RobolectricTestRunner::class)
class RegionalOfflineExample {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val dir = Files.createTempDirectory("regional-offline-example").toFile()
        // Resets the SDK's singletons and puts the host online with 4 GiB free. It then serves
        // Kowloon, Macau and Lisbon on data source 1, Vienna on data source 2, and the data source
        // 1 preview bundle.
        val server = RegionalOfflineFixture.start(app, dir)
        fun show(call: String, result: Any?) = println("$call\n    -> $result")

        // The app's start: the engine, then the SDK's foreground hook-up and a client.
        Garvevel.getInstance(app, null)
        RegionalOffline.install(app)
        val client = RegionalOffline.create(app, server.baseUrl)
        println("== tile server ${server.baseUrl}, data source ${Garvevel.getWellKnownTileServer()}")

        // getOrThrow ends the run with the call's own exception if the fetch failed; each region
        // prints on its own line.
        show("fetchRegionList()", onLooper { client.fetchRegionList() }.getOrThrow().joinToString("\n       ") { "${it.regionId} ${it.name} (${it.adminL0}) v${it.version} ${it.totalSize} B" })
        show("fetchRegionDetail(${KOWLOON.id})", onLooper { client.fetchRegionDetail(KOWLOON.id) }.getOrThrow().detail)

        // The download page: opening it imports the preview bundle.
        val page = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        show("offlinePreviewResourceStatus() before the import", client.offlinePreviewResourceStatus())
        client.beginDownloadPage(page)
        println("beginDownloadPage(page)")
        var status: Any? = null
        // Prints the import status only when it differs from the last one seen, so each distinct
        // state appears once; waitFor throws after its 20 s default if previewBundleReady never
        // turns true.
        waitFor("the preview bundle") {
            val now = client.previewBundleImportStatus()
            if (now != status) println("    previewBundleImportStatus = $now")
            status = now
            now.previewBundleReady
        }

        // The hook reports the foreground as already established, and its start and stop calls
        // only print, so the log shows when the SDK invokes them.
        client.setDownloadForegroundHook(object : DownloadForegroundHook {
            override fun startForegroundService(context: Context) = println("    [hook] startForegroundService")
            override fun stopForegroundService(context: Context) = println("    [hook] stopForegroundService")
            override fun isForegroundEstablished() = true
        })
        show("download(${KOWLOON.id})", onLooper { client.download(KOWLOON.id) })
        var last: Any? = null
        // Stops on COMPLETED, or when Kowloon has no entry in downloadProgress at all.
        waitFor("the download") {
            val progress = client.downloadProgress.value[KOWLOON.id]
            if (progress != last) println("    downloadProgress[${KOWLOON.id}] = $progress")
            last = progress
            progress == null || progress.state == OfflineDownloadState.COMPLETED
        }
        show("listInstalledRegions()", client.listInstalledRegions())
        show("hasInstalledOfflineRegions()", client.hasInstalledOfflineRegions())
        show("loadOfflineDetail(${KOWLOON.id}).detail", client.loadOfflineDetail(KOWLOON.id).detail)
        show("queryRegions()", onLooper { client.queryRegions() }.getOrThrow().let { "catalog ${it.catalog.map { c -> c.regionId }}, installed ${it.installed.map { i -> i.regionId }}, previewStylesReady ${it.previewStylesReady}, displayReady ${it.displayReady}, canBindOfflineMap ${it.canBindOfflineMap}" })
        show("offlinePreviewResourceStatus()", client.offlinePreviewResourceStatus())

        var map: GarvevelMap? = null
        // The map arrives through a callback that needs the main looper; waitFor idles it until
        // the callback has run.
        MapView(page).getMapAsync { map = it }
        waitFor("the map") { map != null }
        map!!.setStyle(Style.getPredefinedStyle("Bright"))
        show("focusPreviewRegion(map, ${KOWLOON.id})", client.focusPreviewRegion(map!!, KOWLOON.id))
        show("map.cameraPosition", map!!.cameraPosition.let { "target ${it.target!!.latitude}, ${it.target!!.longitude}, zoom ${it.zoom}" })

        // A second download, its package held by the server as a slow transfer would be.
        server.hold(packagePath(MACAU))
        onLooper { client.download(MACAU.id) }
        waitFor("the transfer") { packagePath(MACAU) in server.requests }
        show("download(${MACAU.id}) in transfer: downloadProgress", client.downloadProgress.value[MACAU.id])
        client.controlDownload(MACAU.id, DownloadAction.PAUSE)
        // Releasing the held request lets the transfer settle after PAUSE, so the state can reach
        // PAUSED_USER.
        server.release(packagePath(MACAU))
        waitFor("the pause") { client.downloadProgress.value[MACAU.id]?.state == OfflineDownloadState.PAUSED_USER }
        show("controlDownload(${MACAU.id}, PAUSE): queueRecordFor(${MACAU.id})", client.queueRecordFor(MACAU.id)?.let { "${it.state}, ${it.downloadedBytes}/${it.totalBytes} B" })
        // Held again so the resumed transfer is still open when CANCEL arrives.
        server.hold(packagePath(MACAU))
        client.controlDownload(MACAU.id, DownloadAction.RESUME)
        show("controlDownload(${MACAU.id}, RESUME): downloadProgress", client.downloadProgress.value[MACAU.id])
        client.controlDownload(MACAU.id, DownloadAction.CANCEL)
        // Cancellation is complete once Macau's entry leaves downloadProgress; the queue record is
        // printed after that.
        waitFor("the cancel") { MACAU.id !in client.downloadProgress.value }
        show("controlDownload(${MACAU.id}, CANCEL): queueRecordFor(${MACAU.id})", client.queueRecordFor(MACAU.id))

        client.controlDownload(KOWLOON.id, DownloadAction.DELETE)
        show("controlDownload(${KOWLOON.id}, DELETE): listInstalledRegions()", client.listInstalledRegions())
        client.endDownloadPage()
        show("endDownloadPage(): previewBundleImportStatus", client.previewBundleImportStatus())

        Garvevel.setTileServer(NGLWellKnownTileServer.NGLMapTiler)
        RegionalOffline.onTileServerChanged()
        // getPredefinedStyle now answers for NGLMapTiler, so this waits for the map to reload
        // Bright from the new tile server.
        waitFor("the style reload") { map!!.style.uri == Style.getPredefinedStyle("Bright") }
        show("setTileServer(NGLMapTiler); onTileServerChanged(): map style", map!!.style.uri)
        // After the switch, the catalog and the installed list come from data source 2, whose only
        // served region is Vienna.
        show("fetchRegionList() on data source 2", onLooper { client.fetchRegionList() }.getOrThrow().map { "${it.regionId} ${it.name}" })
        show("listInstalledRegions() on data source 2", client.listInstalledRegions())
        server.close()
        dir.deleteRecursively()
        // Clears the SDK's and engine's singletons, because Robolectric keeps objects alive
        // between tests.
        RegionalOfflineFixture.forgetTest()
    }
}
