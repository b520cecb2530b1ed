/*
 * Builds views of regions already installed on the device, using only per-region install records
 * and their cached detail JSON. listInstalled walks the data source root and treats each numeric
 * subdirectory name as a region id. It keeps only regions whose record can be read and has at
 * least one tar with status "OK". loadOfflineDetail returns the parsed cached detail when
 * possible, otherwise a placeholder built from the record's tars, paired with the raw cached JSON.
 */
package ai.garvevel.maps.regionaloffline

import android.content.Context

/**
 * Lists regions and detail metadata saved in app storage for a [RegionalOfflineDataSource].
 */
object RegionalOfflineLocalCatalog {

    /**
     * Scans the region directories under the data source root and returns installed region summaries.
     */
    fun listInstalled(
        context: Context,
        dataSourceId: Int = RegionalOfflineDataSource.dataSourceId
    ): List<RegionalInstalledSummary> {
        val root = RegionalOfflinePaths.dataSourceRoot(context, dataSourceId)
        // A missing root directory yields an empty list rather than an error.
        if (!root.isDirectory) return emptyList()
        val dataSrcLabel = RegionalOfflineDataSource.displayLabelForId(dataSourceId)

        // Non-numeric directory names and unreadable records are skipped. A null from listFiles
        // counts as no entries. The result is sorted by display name, with the region id breaking
        // ties.
        return root.listFiles().orEmpty()
            .mapNotNull { dir ->
                val regionId = dir.name.toIntOrNull() ?: return@mapNotNull null
                val record = RegionalOfflinePackageStore.readRegionInstall(context, regionId, dataSourceId)
                    ?: return@mapNotNull null
                // Only the exact status "OK" counts. A region with zero such tars is left out
                // entirely.
                val okTars = record.tars.values.count { it.status == "OK" }
                if (okTars == 0) return@mapNotNull null

                val detail = RegionalOfflinePackageStore.detailFromCachedJson(regionId, record.lastDetailJson)
                // Name preference is a non-blank adminL3, then country, then a fallback. For
                // example, region 42 with no cached detail shows "Region #42".
                val name = detail?.adminL3?.takeIf { it.isNotBlank() }
                    ?: detail?.country
                    ?: "Region #$regionId"
                // Without cached detail the size is always 0.
                val totalSize = detail?.tarList?.sumOf { it.tarSize } ?: 0L
                // When detail is null, allTarsOk is never called and the flag is false.
                val allOk = detail != null &&
                    RegionalOfflinePackageStore.allTarsOk(context, record, detail, dataSourceId)
                RegionalInstalledSummary(
                    regionId = regionId,
                    displayName = name,
                    okTarCount = okTars,
                    totalBytes = totalSize,
                    regionListVersion = record.regionVersion,
                    allTarFilesPresentOnDisk = allOk,
                    dataSourceId = dataSourceId,
                    dataSourceLabel = dataSrcLabel
                )
            }
            .sortedWith(compareBy({ it.displayName }, { it.regionId }))
    }

    /**
     * Loads detail for an offline region: prefers [RegionalOfflinePackageStore.detailFromCachedJson],
     * otherwise builds a minimal [RegionDetail] from [RegionInstallRecord.tars].
     */
    fun loadOfflineDetail(
        context: Context,
        regionId: Int,
        dataSourceId: Int = RegionalOfflineDataSource.dataSourceId
    ): Pair<RegionDetail?, String?> {
        // With no install record, both the detail and the raw JSON are null.
        val record = RegionalOfflinePackageStore.readRegionInstall(context, regionId, dataSourceId)
            ?: return Pair(null, null)
        val raw = record.lastDetailJson
        RegionalOfflinePackageStore.detailFromCachedJson(regionId, raw)?.let { return Pair(it, raw) }
        // Synthesized tars carry a size of 0, zooms of 0 and a null timestamp, so callers get
        // names and versions only.
        val fromInstall = record.tars.values.map { t ->
            TarInfo(
                tarName = t.tarName,
                version = t.version,
                tarSize = 0L,
                timestamp = null,
                minZoom = 0,
                maxZoom = 0
            )
        }
        val minimal = RegionDetail(
            regionId = regionId,
            version = record.regionVersion,
            country = null,
            adminL1 = null,
            adminL2 = null,
            adminL3 = "Region #$regionId",
            timestamp = null,
            totalSize = 0L,
            tarList = fromInstall
        )
        // The raw string is the record's lastDetailJson even when it failed to parse or is null.
        return Pair(minimal, raw)
    }
}
