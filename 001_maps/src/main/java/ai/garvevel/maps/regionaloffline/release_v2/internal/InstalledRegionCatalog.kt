/*
 * Builds summaries of the offline regions installed under one data source's storage root, and
 * loads one region's detail for offline use. Both methods read the region's install record from
 * RegionPackageStore and parse its cached detail JSON. When that JSON yields no detail,
 * listInstalled uses placeholder names and zero sizes, and loadOfflineDetail builds a minimal
 * detail from the record instead.
 */
package ai.garvevel.maps.regionaloffline.release_v2.internal

import android.content.Context

internal object InstalledRegionCatalog {

    /** Regions with at least one OK tar under [dataSourceId]'s storage root (see [TileServerDataSource]). */
    fun listInstalled(
        context: Context,
        dataSourceId: Int = TileServerDataSource.dataSourceId,
    ): List<InstalledRegionSummary> {
        val root = RegionalStoragePaths.dataSourceRoot(context, dataSourceId)
        // A missing root, or a root that is not a directory, gives an empty list rather than an
        // error.
        if (!root.isDirectory) return emptyList()
        val label = TileServerDataSource.displayLabelForId(dataSourceId)
        return root.listFiles()
            ?.mapNotNull { dir ->
                val regionId = dir.name.toIntOrNull() ?: return@mapNotNull null
                val record = RegionPackageStore.readRegionInstall(context, regionId, dataSourceId)
                    ?: return@mapNotNull null
                // A region appears only if at least one tar has status "OK", so a partly failed
                // install is still listed.
                if (record.tars.values.none { it.status == "OK" }) return@mapNotNull null
                val detail = RegionPackageStore.detailFromCachedJson(regionId, record.lastDetailJson)
                // The name falls back from a non-blank adminL3, to country, to "Region #id".
                val displayName = detail?.adminL3?.takeIf { it.isNotBlank() }
                    ?: detail?.country
                    ?: "Region #$regionId"
                // The total adds up every tarSize in the cached detail, not only the OK tars, and
                // is 0 when there is no detail.
                val totalBytes = detail?.tarList?.sumOf { it.tarSize } ?: 0L
                val allOk = detail != null && RegionPackageStore.allTarsOk(context, record, detail, dataSourceId)
                InstalledRegionSummary(
                    regionId = regionId,
                    displayName = displayName,
                    packageCount = record.tars.values.count { it.status == "OK" },
                    totalBytes = totalBytes,
                    regionVersion = record.regionVersion,
                    allTarsOk = allOk,
                    dataSourceId = dataSourceId,
                    dataSourceLabel = label,
                )
            }
            ?.sortedWith(compareBy({ it.displayName }, { it.regionId }))
            .orEmpty()
    }

    /**
     * Returns the parsed detail with its raw JSON, or (null, null) when there is no install
     * record.
     */
    fun loadOfflineDetail(
        context: Context,
        regionId: Int,
        dataSourceId: Int = TileServerDataSource.dataSourceId,
    ): Pair<RegionDetail?, String?> {
        val record = RegionPackageStore.readRegionInstall(context, regionId, dataSourceId)
            ?: return null to null
        val json = record.lastDetailJson
        val detail = RegionPackageStore.detailFromCachedJson(regionId, json)
        if (detail != null) return detail to json
        // Minimal detail built from the install record when no cached detail JSON is usable
        val base = RegionDetail(
            regionId,
            record.regionVersion,
            null,
            null,
            null,
            "Region #$regionId",
            null,
            0L,
            record.tars.values.map {
                TarInfo(
                    tarName = it.tarName,
                    version = it.version,
                    tarSize = 0L,
                    timestamp = null,
                    minZoom = 0,
                    maxZoom = 0,
                )
            },
        )
        // The raw JSON is returned with the built detail even when it is null or could not be
        // parsed.
        return base to json
    }
}
