package ai.garvevel.maps.regionaloffline.release_v2

import ai.garvevel.maps.regionaloffline.release_v2.client.OfflineDataSource
import ai.garvevel.maps.regionaloffline.release_v2.client.RegionalOffline
import ai.garvevel.maps.storage.FileSource
import ai.garvevel.maps.example.RegionalOfflineFixture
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
    fun listInstalledRegionsReadsTheRegionFolders() {
        val app = RuntimeEnvironment.getApplication()
        val regionDir = File(FileSource.getResourcesCachePath(app), "regional_offline/ds1/7")
        File(regionDir, "berlin/berlin.db").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(16)) }
        val detail = """{"region_id":7,"version":"3","country":"DE","admin_l3":"Berlin",
            "tar_list":[{"tar_name":"berlin.tar.gz","version":"3","tar_size":10}]}"""
        val tar = JSONObject().put("tar_name", "berlin.tar.gz").put("version", "3").put("status", "OK")
            .put("stem", "berlin").put("db_relative_path", "berlin/berlin.db")
        File(regionDir, "region.json").writeText(
            JSONObject().put("region_id", 7).put("region_version", "3").put("data_source", 1)
                .put("tars", JSONObject().put("berlin.tar.gz", tar)).put("last_detail_json", detail).toString(),
        )
        // A folder whose only package failed is not an installed region.
        File(regionDir.parentFile, "8/region.json").apply { parentFile!!.mkdirs() }.writeText(
            JSONObject().put("region_id", 8).put("tars", JSONObject().put("x.tar.gz", JSONObject().put("status", "FAILED"))).toString(),
        )

        val client = RegionalOffline.create(app, "http://127.0.0.1:9/maps")
        val regions = client.listInstalledRegions()

        assertEquals(listOf(7), regions.map { it.regionId })
        with(regions.single()) {
            assertEquals("Berlin", displayName)
            assertEquals(1, packageCount)
            assertEquals(10L, totalBytes)
            assertEquals("3", regionVersion)
            assertEquals(OfflineDataSource.TOMTOM, dataSource)
            assertTrue(allTarsOk)
        }
    }
}
