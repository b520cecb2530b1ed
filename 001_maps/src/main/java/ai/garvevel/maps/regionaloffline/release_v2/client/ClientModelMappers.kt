/*
 * Converts internal catalog, installed-region, detail, package, queue and preview-resource models
 * into the public offline API types through overloaded toPublic functions. Most fields are copied
 * one to one, and some are renamed or converted through OfflineDataSource.fromId and
 * OfflineDownloadState.from. The detail overload reuses the package overload for every tar entry,
 * and the nullable result overload reuses the detail overload. The object holds no state, so calls
 * can come in any order.
 */
package ai.garvevel.maps.regionaloffline.release_v2.client

import ai.garvevel.maps.regionaloffline.release_v2.internal.DownloadTaskRecord
import ai.garvevel.maps.regionaloffline.release_v2.internal.InstalledRegionSummary
import ai.garvevel.maps.regionaloffline.release_v2.internal.RegionDetail
import ai.garvevel.maps.regionaloffline.release_v2.internal.RegionListItem
import ai.garvevel.maps.regionaloffline.release_v2.internal.TarInfo
import ai.garvevel.maps.regionaloffline.release_v2.resources.PreviewResourceStatus

/** Maps internal models to the public offline API models. */
internal object ClientModelMappers {
    /**
     * The internal adminL0 and totalSize fields keep their names in the public item.
     */
    fun toPublic(item: RegionListItem): OfflineCatalogItem = OfflineCatalogItem(
        regionId = item.regionId,
        name = item.name,
        adminL0 = item.adminL0,
        adminL1 = item.adminL1,
        adminL3 = item.adminL3,
        version = item.version,
        totalSize = item.totalSize,
        tileCount = item.tileCount,
        timestamp = item.timestamp
    )

    /**
     * The raw dataSourceId becomes an OfflineDataSource through fromId, while dataSourceLabel is
     * copied as is, so the public model carries both the parsed source and its label.
     */
    fun toPublic(summary: InstalledRegionSummary): OfflineInstalledRegion = OfflineInstalledRegion(
        regionId = summary.regionId,
        displayName = summary.displayName,
        packageCount = summary.packageCount,
        totalBytes = summary.totalBytes,
        regionVersion = summary.regionVersion,
        allTarsOk = summary.allTarsOk,
        dataSource = OfflineDataSource.fromId(summary.dataSourceId),
        dataSourceLabel = summary.dataSourceLabel
    )

    /**
     * tarList is mapped entry by entry through the TarInfo overload with its order kept, so an
     * empty tarList gives an empty packages list.
     */
    fun toPublic(detail: RegionDetail): OfflineRegionDetail = OfflineRegionDetail(
        regionId = detail.regionId,
        version = detail.version,
        country = detail.country,
        adminL1 = detail.adminL1,
        adminL2 = detail.adminL2,
        adminL3 = detail.adminL3,
        timestamp = detail.timestamp,
        totalSize = detail.totalSize,
        packages = detail.tarList.map { toPublic(it) }
    )

    /**
     * Values pass through unchanged, and no check is made here between minZoom and maxZoom or on
     * tarSize.
     */
    fun toPublic(tar: TarInfo): OfflinePackageInfo = OfflinePackageInfo(
        tarName = tar.tarName,
        version = tar.version,
        tarSize = tar.tarSize,
        timestamp = tar.timestamp,
        minZoom = tar.minZoom,
        maxZoom = tar.maxZoom
    )

    /**
     * detail and json are handled independently: a null detail gives a null public detail through
     * the safe call, while the json string is still kept.
     */
    fun toPublic(detail: RegionDetail?, json: String?): OfflineRegionDetailResult =
        OfflineRegionDetailResult(detail = detail?.let(::toPublic), detailJson = json)

    /**
     * The aggregate downloaded byte count is exposed as downloadedBytes, and the raw state goes through
     * OfflineDownloadState.from.
     */
    fun toPublic(record: DownloadTaskRecord): OfflineQueueRecord = OfflineQueueRecord(
        regionId = record.regionId,
        dataSource = OfflineDataSource.fromId(record.dataSourceId),
        state = OfflineDownloadState.from(record.state),
        clearBefore = record.clearBefore,
        detailJson = record.detailJson,
        currentTarIndex = record.currentTarIndex,
        completedTarNames = record.completedTarNames,
        downloadedBytes = record.aggregateDownloadedBytes,
        totalBytes = record.totalBytes,
        lastError = record.lastError,
        updatedAt = record.updatedAt
    )

    /**
     * Three flags are renamed on the way out: ambientReady becomes previewStylesReady,
     * downloadReady becomes canEnqueueRegionDownload, and stylesReady becomes canBindOfflineMap.
     * Any change to either model must keep this pairing.
     */
    fun toPublic(status: PreviewResourceStatus): OfflinePreviewResourceStatus = OfflinePreviewResourceStatus(
        previewStylesReady = status.ambientReady,
        spritesReady = status.spritesReady,
        tileJsonReady = status.tileJsonReady,
        displayReady = status.displayReady,
        canEnqueueRegionDownload = status.downloadReady,
        canBindOfflineMap = status.stylesReady,
        styleJsonCached = status.styleJsonCached,
        cachedPreviewStyleNames = status.cachedPreviewStyleNames
    )
}
