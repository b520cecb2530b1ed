/*
 * Reads installed regions of one data source from their stored install records. listInstalled
 * scans numeric directory names under the data source root, keeps regions with at least one OK
 * tar, and sorts the summaries by display name, then by id. loadOfflineDetail returns the cached
 * detail with its JSON, or builds a placeholder detail from the record's tars.
 */
package ai.garvevel.maps.regionaloffline.release.internal

import android.content.Context

internal object InstalledRegionCatalog {
    fun listInstalled(context: Context, dataSourceId: Int = TileServerDataSource.dataSourceId): List<InstalledRegionSummary> {
        val root = RegionalStoragePaths.dataSourceRoot(context, dataSourceId)
        if (!root.isDirectory) return emptyList()
        val label = TileServerDataSource.displayLabelForId(dataSourceId)
        return root.listFiles()
            .orEmpty()
            .mapNotNull { dir ->
                val regionId = dir.name.toIntOrNull() ?: return@mapNotNull null
                // Directories whose name is not an integer, or that have no install record, are
                // dropped.
                val rec = RegionPackageStore.readRegionInstall(context, regionId, dataSourceId) ?: return@mapNotNull null
                val okTars = rec.tars.values.filter { it.status == "OK" }
                if (okTars.isEmpty()) return@mapNotNull null
                val detail = RegionPackageStore.detailFromCachedJson(regionId, rec.lastDetailJson)
                // A blank adminL3 falls back to country, then to the id. For example, region 7
                // with a blank adminL3 and a null country becomes "Region #7".
                val displayName = detail?.adminL3?.takeIf { it.isNotBlank() }
                    ?: detail?.country
                    ?: "Region #$regionId"
                val totalBytes = detail?.tarList?.sumOf { it.tarSize } ?: 0L
                // tarCountOk counts only the record's OK entries, while completeness also needs a
                // cached detail that allTarsOk accepts.
                val packagesComplete = detail != null && RegionPackageStore.allTarsOk(context, rec, detail, dataSourceId)
                InstalledRegionSummary(
                    regionId = regionId,
                    displayName = displayName,
                    tarCountOk = okTars.size,
                    totalBytes = totalBytes,
                    regionVersion = rec.regionVersion,
                    packagesComplete = packagesComplete,
                    dataSourceId = dataSourceId,
                    dataSourceLabel = label,
                )
            }
            .sortedWith(compareBy<InstalledRegionSummary>({ it.displayName }, { it.regionId }))
    }

    fun loadOfflineDetail(context: Context, regionId: Int, dataSourceId: Int = TileServerDataSource.dataSourceId): Pair<RegionDetail?, String?> {
        val rec = RegionPackageStore.readRegionInstall(context, regionId, dataSourceId) ?: return null to null
        val json = rec.lastDetailJson
        val detail = RegionPackageStore.detailFromCachedJson(regionId, json)
        // The JSON half is returned even when it did not parse, alongside the fallback detail.
        if (detail != null) return detail to json
        // No usable cached detail: build a minimal one from the install record.
        val tars = rec.tars.values.map {
            // Sizes, timestamps and zoom ranges are unknown here, so they are zeroed.
            TarInfo(
                tarName = it.tarName,
                version = it.version,
                tarSize = 0L,
                timestamp = null,
                prefetchMinZoom = 0,
                prefetchMaxZoom = 0,
            )
        }
        return RegionDetail(
            regionId = regionId,
            regionVersion = rec.regionVersion,
            country = null,
            adminL1 = null,
            adminL2 = null,
            adminL3 = "Region #$regionId",
            bbox = null,
            styleTotalSize = 0L,
            tarList = tars,
        ) to json
    }
}
