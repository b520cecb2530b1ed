/*
 * Lays out regional data in the older on-disk form, with region folders and the manifest directly
 * under the regional root, then checks that a new client finds it under data source 1. The test
 * writes a region database, its region.json with one tar entry and stored detail JSON, and a
 * manifest listing the database path. It then asserts the installed list, the installed flag and
 * the engine's tile paths. tearDown only clears the fixture's state.
 */
package ai.garvevel.maps.regionaloffline.release_v2

import ai.garvevel.maps.example.RegionalOfflineFixture
import ai.garvevel.maps.example.RegionalOfflineFixture.engineTilePaths
import ai.garvevel.maps.regionaloffline.release_v2.client.RegionalOffline
import ai.garvevel.maps.storage.FileSource
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class InstalledRegionsTest {

    @After
    fun tearDown() = RegionalOfflineFixture.forgetTest()

    @Test
    fun regionsOfTheLegacyLayoutMoveIntoDataSource1AndReachTheEngine() {
        val app = RuntimeEnvironment.getApplication()
        // The previous layout: region folders and the manifest directly under the regional root.
        val root = File(FileSource.getResourcesCachePath(app), "regional_offline")
        // The database file only needs to exist at region 7's path for the region to be found.
        val db = File(root, "7/berlin/berlin.db").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(16)) }
        val tar = JSONObject().put("tar_name", "berlin.tar.gz").put("version", "3").put("status", "OK")
            .put("stem", "berlin").put("db_relative_path", "berlin/berlin.db")
        // Stored as detail JSON, with a version and tar list that match region.json.
        val detail = """{"region_id":7,"version":"3","tar_list":[{"tar_name":"berlin.tar.gz","version":"3","tar_size":10}]}"""
        File(root, "7/region.json").writeText(
            JSONObject().put("region_id", 7).put("region_version", "3")
                .put("tars", JSONObject().put("berlin.tar.gz", tar)).put("last_detail_json", detail).toString(),
        )
        File(root, "manifest.json").writeText(
            JSONObject().put("regional_tile_dbs", JSONArray().put(db.absolutePath)).put("data_source", 1).toString(),
        )

        // No server is started in this test, and the assertions below read only local state.
        val client = RegionalOffline.create(app, "http://127.0.0.1:9/maps")

        assertEquals(listOf(7), client.listInstalledRegions().map { it.regionId })
        assertTrue(client.hasInstalledOfflineRegions())
        // The database path moves from root/7/... to root/ds1/7/..., and the engine's tile paths
        // report the new location.
        assertEquals(listOf(File(root, "ds1/7/berlin/berlin.db").absolutePath), engineTilePaths(app))
    }
}
