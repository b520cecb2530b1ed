package ai.garvevel.maps.regionaloffline.ambient.seeder

import ai.garvevel.maps.example.AmbientFixture
import ai.garvevel.maps.stubserver.RegionalTileServer
import ai.garvevel.maps.stubserver.StubRegion
import java.io.File

/**
 * The stub server of the seeder example and tests: the ambient resources of both data sources
 * ([AmbientFixture]) and two regions in two countries per data source.
 */
internal fun startSeedServer(files: File): RegionalTileServer = AmbientFixture.startServer(files).apply {
    // Data source 1 gets Kowloon and Macau, data source 2 Berlin and Vienna. Each data source has
    // two regions in two countries, so each warm plan holds both of its regions.
    addRegion(1, StubRegion(11, "Kowloon", "HK", "Kowloon", "1.0.0", doubleArrayOf(22.29, 114.15, 22.35, 114.23)))
    addRegion(1, StubRegion(12, "Macau", "MO", "Macau", "1.0.0", doubleArrayOf(22.10, 113.52, 22.22, 113.60)))
    addRegion(2, StubRegion(21, "Berlin", "DE", "Berlin", "1.0.0", doubleArrayOf(52.33, 13.08, 52.68, 13.76)))
    addRegion(2, StubRegion(22, "Vienna", "AT", "Vienna", "1.0.0", doubleArrayOf(48.11, 16.18, 48.32, 16.58)))
}
