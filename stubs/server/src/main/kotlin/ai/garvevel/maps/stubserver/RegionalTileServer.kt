// Replacement of the regional tile server for the example and tests: serves the region list,
// region details and packages built from the regions it is given, and any other file under the
// base from the caller's [filesDir], on 127.0.0.1.
package ai.garvevel.maps.stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Paths are relative to [baseUrl]: `{ds}/basic/regions.gz`, `{ds}/basic/regions/{id}.gz`,
 * `{ds}/package/{tar_name}`; a file at the same relative path in [filesDir] is served instead,
 * and any other path is served from [filesDir] (a `map=M` query from `{path}/M` if present) or answers 404.
 */
class RegionalTileServer(private val filesDir: File? = null) : Closeable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
    private val executor: ExecutorService = Executors.newFixedThreadPool(4)
    private val workDir: File = Files.createTempDirectory("regional-tile-server").toFile()
    private val builds = AtomicInteger()
    private val regions = ConcurrentHashMap<Pair<Int, Int>, RegionPackage>()
    private val failures = ConcurrentHashMap<String, Int>()
    private val holds = ConcurrentHashMap<String, CountDownLatch>()
    private val served = Collections.synchronizedList(mutableListOf<String>())

    val baseUrl: String = "http://127.0.0.1:${server.address.port}$BASE_PATH"

    /** Paths requested so far, relative to [baseUrl], e.g. `1/basic/regions.gz`. */
    val requests: List<String> get() = synchronized(served) { served.toList() }

    /** Adds [region] to data source [ds] (replacing one with the same id) and builds its package. */
    fun addRegion(ds: Int, region: StubRegion) {
        val dir = File(workDir, "${ds}_${region.id}_${builds.incrementAndGet()}")
        regions[ds to region.id] = RegionPackage.build(region, dir)
    }

    /** Answers [path] (relative to [baseUrl]) with HTTP [code] and no body. */
    fun fail(path: String, code: Int) {
        failures[path] = code
    }

    /** Keeps requests for [path] waiting, as a slow transfer would, until [release] or [close]. */
    fun hold(path: String) {
        holds[path] = CountDownLatch(1)
    }

    /** Lets the requests held for [path] through, and later ones at once. */
    fun release(path: String) {
        holds.remove(path)?.countDown()
    }

    fun start(): RegionalTileServer {
        server.executor = executor
        server.createContext("/") { ex ->
            try {
                handle(ex)
            } finally {
                ex.close()
            }
        }
        server.start()
        return this
    }

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
        workDir.deleteRecursively()
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (!path.startsWith("$BASE_PATH/")) return send(ex, 404, null)
        val rel = path.removePrefix("$BASE_PATH/")
        served.add(rel)
        holds[rel]?.await()
        failures[rel]?.let { return send(ex, it, null) }
        // The data source 1 style URLs differ only in their `map` query parameter: {path}/{map} is tried first.
        val map = ex.requestURI.query?.split('&')?.firstOrNull { it.startsWith("map=") }?.removePrefix("map=")
        val file = filesDir?.let { dir -> listOfNotNull(map?.let { "$rel/$it" }, rel).map { File(dir, it) } }
            ?.firstOrNull { it.isFile }
        if (file != null) return send(ex, 200, file.readBytes())
        LIST.matchEntire(rel)?.let { m ->
            val items = regions.filterKeys { it.first == m.groupValues[1].toInt() }.values
                .sortedBy { it.region.id }
            val list = JSONObject().put("total", items.size).put("results", JSONArray(items.map { it.listItem() }))
            return send(ex, 200, gzip(list.toString()))
        }
        DETAIL.matchEntire(rel)?.let { m ->
            val pkg = regions[m.groupValues[1].toInt() to m.groupValues[2].toInt()]
            return send(ex, if (pkg == null) 404 else 200, pkg?.let { gzip(it.detail().toString()) })
        }
        PACKAGE.matchEntire(rel)?.let { m ->
            val pkg = regions.filterKeys { it.first == m.groupValues[1].toInt() }.values
                .firstOrNull { it.tarName == m.groupValues[2] }
            return send(ex, if (pkg == null) 404 else 200, pkg?.file?.readBytes())
        }
        send(ex, 404, null)
    }

    /** Sends [body] with its Content-Length, or no body when null. */
    private fun send(ex: HttpExchange, code: Int, body: ByteArray?) {
        if (body == null || body.isEmpty()) {
            ex.sendResponseHeaders(code, -1)
            return
        }
        ex.responseHeaders.set("Content-Type", "application/octet-stream")
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun gzip(text: String): ByteArray =
        ByteArrayOutputStream().also { bytes ->
            GZIPOutputStream(bytes).use { it.write(text.toByteArray(Charsets.UTF_8)) }
        }.toByteArray()

    private companion object {
        const val BASE_PATH = "/maps"
        val LIST = Regex("""(\d+)/basic/regions\.gz""")
        val DETAIL = Regex("""(\d+)/basic/regions/(\d+)\.gz""")
        val PACKAGE = Regex("""(\d+)/package/([^/]+)""")
    }
}
