package ai.garvevel.maps.example

import ai.garvevel.maps.Garvevel
import ai.garvevel.maps.core.Style
import ai.garvevel.maps.offline.OfflineManager
import ai.garvevel.maps.regionaloffline.ambient.AmbientCache
import ai.garvevel.maps.regionaloffline.release_v2.client.RegionalOffline
import ai.garvevel.maps.regionaloffline.release_v2.internal.DownloadOrchestrator
import ai.garvevel.maps.regionaloffline.release_v2.internal.RegionPackageStore
import ai.garvevel.maps.storage.FileSource
import ai.garvevel.maps.stubserver.RegionalTileServer
import ai.garvevel.maps.stubserver.StubRegion
import ai.garvevel.maps.style.NGLWellKnownTileServer
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs

/**
 * The regional offline example's and tests' tile server, preview bundle and Robolectric host
 * (network, free storage, main looper).
 */
internal object RegionalOfflineFixture {

    val KOWLOON = StubRegion(101, "Kowloon", "HK", "Kowloon", "3", doubleArrayOf(22.29, 114.15, 22.35, 114.23))
    val MACAU = StubRegion(102, "Macau", "MO", "Macau", "2", doubleArrayOf(22.10, 113.52, 22.22, 113.60))
    val LISBON = StubRegion(103, "Lisbon", "PT", "Lisboa", "5", doubleArrayOf(38.69, -9.23, 38.80, -9.09))
    val VIENNA = StubRegion(201, "Vienna", "AT", "Wien", "1", doubleArrayOf(48.11, 16.18, 48.32, 16.58))

    /** Server path of a region's package, e.g. `1/package/kowloon.tar.gz`. */
    fun packagePath(region: StubRegion, ds: Int = 1) = "$ds/package/${region.name.lowercase()}.tar.gz"

    /**
     * Resets the SDK's process-wide state, puts the host online with 4 GiB free, and starts the
     * server with three regions on data source 1, one on data source 2, and the data source 1
     * preview bundle (`ambient/ambient-ds1-1.0.0.json` and `.db.gz` under [dir]/served).
     */
    fun start(context: Context, dir: File): RegionalTileServer {
        // Clears what an earlier test left in the singletons before anything is set up.
        forgetTest()
        setOnline(context, true)
        // 4L shl 30 = 4,294,967,296 bytes, that is 4 GiB.
        setFreeStorage(context, 4L shl 30)
        val files = File(dir, "served")
        exportPreviewBundle(context, File(files, "ambient"))
        return RegionalTileServer(files).apply {
            listOf(KOWLOON, MACAU, LISBON).forEach { addRegion(1, it) }
            addRegion(2, VIENNA)
        }.start()
    }

    /**
     * Puts the Bright and Dark style JSON and their sprites of data source [ds] into the engine
     * cache, as the seeding device's engine does, and exports them with [AmbientCache.exportBundle]
     * (which leaves the engine on [ds]'s tile server).
     */
    fun exportPreviewBundle(context: Context, outDir: File, ds: Int = 1) {
        // Data source 1 is NGLTomTom and any other value NGLMapTiler; the predefined style URLs
        // below follow this choice.
        Garvevel.setTileServer(if (ds == 1) NGLWellKnownTileServer.NGLTomTom else NGLWellKnownTileServer.NGLMapTiler)
        val engine = OfflineManager.getInstance(context)
        fun put(url: String, data: String) = engine.putResourceWithUrl(url, data.toByteArray(), 0L, 0L, null, false)
        for (name in listOf("Bright", "Dark")) {
            val style = Style.getPredefinedStyle(name)
            // The sprite URL keeps the style URL's scheme, so both are keyed under the same data
            // source.
            val sprite = "${style.substringBefore("://")}://sprites/example/${name.lowercase()}"
            put(
                style,
                JSONObject().put("version", 8).put("name", name).put("sprite", sprite)
                    .put("sources", JSONObject()).put("layers", JSONArray()).toString(),
            )
            // Four files per style, 1x and 2x JSON and PNG: 8 sprite rows for Bright and Dark.
            listOf(".json", ".png", "@2x.json", "@2x.png").forEach { put("$sprite$it", "sprite $name$it") }
        }
        // exportBundle suspends, so this blocks until the bundle is written.
        runBlocking { AmbientCache.exportBundle(context, ds, "1.0.0", outDir) }
    }

    /** The host's network as ConnectivityManager reports it, and the system's callbacks on a change. */
    fun setOnline(context: Context, online: Boolean) {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(cm).setNetworkCapabilities(network, caps)
        // Registered callbacks are called as the system would, so listeners see the change and not
        // only the new capabilities.
        shadowOf(cm).networkCallbacks.forEach { if (online) it.onAvailable(network) else it.onLost(network) }
    }

    /** Free bytes the host's StatFs reports for the app's files. */
    fun setFreeStorage(context: Context, bytes: Long) {
        // Whole blocks only, so a remainder under BLOCK_SIZE is dropped; toInt wraps if the block
        // count is beyond Int range.
        val blocks = (bytes / ShadowStatFs.BLOCK_SIZE).toInt()
        ShadowStatFs.registerStats(context.filesDir, blocks, blocks, blocks)
    }

    /** Tile database paths the engine stand-in was last given. */
    fun engineTilePaths(context: Context): List<String> =
        FileSource::class.java.getDeclaredField("regionalOfflineTileDatabasePaths")
            .apply { isAccessible = true }.get(FileSource.getInstance(context)).let { (it as Array<*>).map { p -> p as String } }

    /**
     * Runs [block] off the main thread while this (main) thread drives Robolectric's paused main
     * looper and its clock, 100 ms per turn: the engine stand-in's callbacks and writes, and the
     * display warm's waits run there. [onTick] runs on this thread after each turn.
     */
    fun <T> onLooper(onTick: () -> Unit = {}, block: suspend CoroutineScope.() -> T): T {
        // On Dispatchers.IO, so this thread is free to run the main looper; if the block ran here,
        // work it posts to the main looper would never run.
        val work = CoroutineScope(Dispatchers.IO).async(block = block)
        while (!work.isCompleted) {
            // Advances the looper's clock by 100 ms and runs whatever falls due, delayed posts
            // included.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            onTick()
            // Leaves the IO thread time to run between turns.
            Thread.sleep(5)
        }
        // The work has completed, so await returns at once, or rethrows the block's exception.
        return runBlocking { work.await() }
    }

    /** Keeps the main looper going until [condition] holds. */
    fun waitFor(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
        // The timeout is wall-clock time, not the looper's clock.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    /**
     * Robolectric keeps objects between tests but gives each test a new Application and files
     * folder: the SDK's and the engine stand-in's singletons forget the test's (called by [start]
     * and after each test).
     */
    fun forgetTest() {
        // Jobs are cancelled before appContext is cleared, so none of them runs on with a cleared
        // context.
        DownloadOrchestrator.runningJobs.values.forEach { it.cancel() }
        DownloadOrchestrator.foregroundHook = null
        RegionPackageStore.invalidateAllInstallCache()
        fun clear(type: Class<*>, field: String, value: Any? = null) =
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, value)
        clear(DownloadOrchestrator::class.java, "appContext")
        clear(RegionalOffline::class.java, "foregroundCallbacksRegistered", false)
        listOf("instance", "applicationContext", "tileServer").forEach { clear(Garvevel::class.java, it) }
        clear(OfflineManager::class.java, "instance")
    }
}
