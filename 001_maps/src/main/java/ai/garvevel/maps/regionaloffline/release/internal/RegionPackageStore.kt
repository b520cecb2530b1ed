/*
 * Stores a JSON install record for each region on disk and keeps an in-memory cache keyed by data
 * source and region. Reads check the cache before disk, and writes update both. Deleting a region
 * drops its cache entry, removes its directory and rebuilds a manifest of tile database paths by
 * scanning the region directories. The remaining functions compare local records with server list
 * and detail data to decide whether a region needs an update and which version label to show.
 * Version strings compare as numbers when both parse as Long, and as text otherwise.
 */
package ai.garvevel.maps.regionaloffline.release.internal

import android.content.Context
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

internal object RegionPackageStore {

    private const val TAG = "RegionPackageStore"

    /**
     * Entries are added only after a successful disk read or a write. A missing or unreadable file
     * is never cached, so regions that are not installed go to disk on every call. Changes made to
     * the files outside this object stay invisible until the cache entry is invalidated.
     */
    private val installCache = ConcurrentHashMap<String, RegionInstallRecord>()

    /**
     * Puts the data source first, for example "3_42" for data source 3 and region 42. The public
     * functions take the region id first, so the argument order must be kept straight.
     */
    private fun cacheKey(dataSourceId: Int, regionId: Int): String = "${dataSourceId}_$regionId"

    fun invalidateInstallCache(regionId: Int, dataSourceId: Int = TileServerDataSource.dataSourceId) {
        installCache.remove(cacheKey(dataSourceId, regionId))
    }

    fun invalidateAllInstallCache() {
        installCache.clear()
    }

    fun readRegionInstall(
        context: Context,
        regionId: Int,
        dataSourceId: Int = TileServerDataSource.dataSourceId,
    ): RegionInstallRecord? {
        // On a cache hit the record is returned without reading the file.
        installCache[cacheKey(dataSourceId, regionId)]?.let { return it }
        val record = readRegionInstallFromDisk(context, regionId, dataSourceId) ?: return null
        installCache[cacheKey(dataSourceId, regionId)] = record
        return record
    }

    private fun readRegionInstallFromDisk(
        context: Context,
        regionId: Int,
        dataSourceId: Int,
    ): RegionInstallRecord? {
        val f = RegionalStoragePaths.regionJsonFile(context, regionId, dataSourceId)
        if (!f.isFile) return null
        // Any exception, such as malformed JSON, is logged and turned into null, so a corrupt file
        // looks the same to callers as a region that is not installed.
        return runCatching {
            val o = JSONObject(f.readText())
            val tarsObj = o.optJSONObject("tars") ?: JSONObject()
            val tars = buildMap {
                val keys = tarsObj.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    // getJSONObject throws if an entry is not an object, and that aborts the whole
                    // read instead of skipping the one tar.
                    val t = tarsObj.getJSONObject(k)
                    // Missing fields fall back to defaults. tar_name falls back to the key, and
                    // stem falls back to the key with ".gz" and then ".tar" stripped, so
                    // "roads.tar.gz" becomes "roads". An empty db path or error becomes null.
                    put(
                        k,
                        TarInstallRecord(
                            tarName = t.optString("tar_name", k),
                            version = t.optString("version", ""),
                            status = t.optString("status", ""),
                            stem = t.optString("stem", k.removeSuffix(".gz").removeSuffix(".tar")),
                            dbRelativePath = t.optString("db_relative_path", "").takeIf { it.isNotEmpty() },
                            lastError = t.optString("last_error", "").takeIf { it.isNotEmpty() },
                        ),
                    )
                }
            }
            // The data source stored in the file wins, and the requested id is used only when the
            // field is absent.
            val storedDs = o.optInt("data_source", dataSourceId)
            // The region version comes from region_version, or otherwise from data.version inside
            // the saved detail JSON.
            RegionInstallRecord(
                regionId = o.optInt("region_id", regionId),
                installedAt = o.optLong("installed_at", 0L),
                regionVersion = o.optString("region_version", "").takeIf { it.isNotEmpty() }
                    ?: regionVersionFromDetailJson(o.optString("last_detail_json", "")),
                tars = tars,
                lastError = o.optString("last_error", "").takeIf { it.isNotEmpty() },
                lastDetailJson = o.optString("last_detail_json", "").takeIf { it.isNotEmpty() },
                dataSourceId = storedDs,
            )
        }.onFailure { Timber.tag(TAG).w(it, "readRegionInstall failed") }.getOrNull()
    }

    /**
     * Overwrites the whole file. Null fields are written as empty strings, which the reader maps
     * back to null, so a record survives a write and read unchanged.
     */
    fun writeRegionInstall(context: Context, record: RegionInstallRecord) {
        val ds = record.dataSourceId
        val f = RegionalStoragePaths.regionJsonFile(context, record.regionId, ds)
        f.parentFile?.mkdirs()
        val tarsObj = JSONObject()
        for ((name, t) in record.tars) {
            tarsObj.put(
                name,
                JSONObject().apply {
                    put("tar_name", t.tarName)
                    put("version", t.version)
                    put("status", t.status)
                    put("stem", t.stem)
                    put("db_relative_path", t.dbRelativePath ?: "")
                    put("last_error", t.lastError ?: "")
                },
            )
        }
        val o = JSONObject().apply {
            put("region_id", record.regionId)
            put("installed_at", record.installedAt)
            put("region_version", record.regionVersion ?: "")
            put("data_source", ds)
            put("tars", tarsObj)
            put("last_error", record.lastError ?: "")
            put("last_detail_json", record.lastDetailJson ?: "")
        }
        f.writeText(o.toString(2))
        // The cache is updated only after writeText returns, so a failed write leaves the cache as
        // it was.
        installCache[cacheKey(ds, record.regionId)] = record
    }

    /**
     * A null local record returns false, because nothing installed is not treated as an update.
     * For example, server tars {a, b} against local {a} returns true.
     */
    fun needsUpdate(local: RegionInstallRecord?, server: RegionDetail): Boolean {
        if (local == null) {
            return false
        }
        val serverTars = server.tarList.associate { it.tarName to it }
        if (serverTars.keys != local.tars.keys) {
            return true
        }
        // Because the key sets already match, this checks each tar's status and version. Any
        // status other than "OK" forces an update.
        for (st in serverTars.values) {
            val record = local.tars[st.tarName] ?: return true
            if (record.status != "OK") {
                return true
            }
            if (record.version != st.version) {
                return true
            }
        }
        val serverRegionVersion = server.version
        val localRegionVersion = local.regionVersion
        // The region versions are compared only when both are non-blank, so a missing version on
        // either side never triggers an update by itself.
        if (!serverRegionVersion.isNullOrBlank() && !localRegionVersion.isNullOrBlank()) {
            if (server.version != localRegionVersion) {
                return true
            }
        }
        return false
    }

    /**
     * Blank or null sorts below any present value. "9" against "10" compares numerically and gives
     * -1. "v9" against "v10" compares as text and gives a positive result, because '9' is greater
     * than '1'.
     */
    fun compareRegionVersions(a: String?, b: String?): Int {
        val va = a?.takeIf { it.isNotBlank() }
        val vb = b?.takeIf { it.isNotBlank() }
        if (va == null && vb == null) {
            return 0
        }
        if (va == null) {
            return -1
        }
        if (vb == null) {
            return 1
        }
        val na = va.toLongOrNull()
        val nb = vb.toLongOrNull()
        if (na != null && nb != null) {
            return na.compareTo(nb)
        }
        return va.compareTo(vb)
    }

    fun isDetailStaleAgainstList(detail: RegionDetail, listVersion: String): Boolean {
        // A detail with no version is never treated as stale.
        val detailVersion = detail.version?.takeIf { it.isNotBlank() } ?: return false
        return compareRegionVersions(detailVersion, listVersion) < 0
    }

    /**
     * 有更新时优先展示列表接口中该 region_id 的最新 version；
     * 详情可能比列表旧，需与列表最新版比较。
     */
    fun resolveUpdateDisplayVersion(
        local: RegionInstallRecord?,
        detail: RegionDetail?,
        listVersion: String?,
    ): String? {
        // With nothing installed, the non-blank list version is preferred, and otherwise the
        // detail version is returned, which may be null.
        if (local == null) {
            listVersion?.takeIf { it.isNotBlank() }?.let { return it }
            return detail?.version
        }
        val list = listVersion?.takeIf { it.isNotBlank() }
        // The list version is shown when the list reports a change and the detail is absent, sees
        // no update, or is older than the list.
        if (list != null && needsUpdateFromListVersion(local, list)) {
            val preferList = detail == null ||
                !needsUpdate(local, detail) ||
                isDetailStaleAgainstList(detail, list)
            if (preferList) {
                return list
            }
        }
        // Without a detail this falls back to the list version, which may be null.
        if (detail != null) {
            return formatUpdateVersionLabel(local, detail)
        }
        return list
    }

    /** 每个 region_id 只保留版本最新的一条。 */
    fun dedupeListItemsByLatestVersion(items: List<RegionListItem>): List<RegionListItem> {
        // Ties on version are broken by timestamp, and a null timestamp ranks lowest.
        return items
            .groupBy { it.regionId }
            .values
            .map { group: List<RegionListItem> ->
                group.maxWithOrNull(
                    Comparator { a: RegionListItem, b: RegionListItem ->
                        val byVersion = compareRegionVersions(a.version, b.version)
                        if (byVersion != 0) byVersion
                        else (a.timestamp ?: Long.MIN_VALUE).compareTo(b.timestamp ?: Long.MIN_VALUE)
                    },
                ) ?: group.first()
            }
    }

    /** 列表匹配：每个 regionId 仅使用服务端返回的最新 version。 */
    fun latestVersionsByRegionId(items: List<RegionListItem>): Map<Int, String> {
        // A region is left out only when its chosen item has a blank version. Blank versions rank
        // lowest, so this happens only when every item for that region lacks a version.
        return dedupeListItemsByLatestVersion(items)
            .mapNotNull { item ->
                val v = item.version?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                item.regionId to v
            }
            .toMap()
    }

    /** 列表接口的 version 与本地记录的版本不一致时返回 true（与详情接口无关）。 */
    fun needsUpdateFromList(local: RegionInstallRecord?, item: RegionListItem): Boolean {
        // Uses plain string inequality, so "10" against "010" counts as an update. A local record
        // without a region version is never flagged.
        val version = item.version ?: return false
        return needsUpdateFromListVersion(local, version)
    }

    fun needsUpdateFromListVersion(local: RegionInstallRecord?, serverVersion: String): Boolean {
        if (local == null) {
            return false
        }
        val localVersion = local.regionVersion ?: return false
        return serverVersion != localVersion
    }

    private fun regionVersionFromDetailJson(rawDetailJson: String): String? {
        if (rawDetailJson.isBlank()) {
            return null
        }
        return runCatching {
            // A missing or empty data.version gives null, and a parse error also gives null.
            JSONObject(rawDetailJson).optJSONObject("data")?.optString("version")?.takeIf { it.isNotEmpty() }
        }.getOrNull()
    }

    /** 有更新时展示：服务端当前 region 版本，或本次变更的 tar 版本。 */
    fun formatUpdateVersionLabel(local: RegionInstallRecord?, server: RegionDetail): String {
        // The server region version is returned when it is set and differs from the local one,
        // including when the local version is null.
        val regionVersion = server.version?.takeIf { it.isNotBlank() }
        if (regionVersion != null && server.version != local?.regionVersion) {
            return regionVersion
        }
        // Collects the versions of tars that are new or changed. For example, server a@2 and b@2
        // against local a@1 gives ["2"] after distinct.
        val changedVersions = server.tarList.mapNotNull { st ->
            val lt = local?.tars?.get(st.tarName)
            if (lt == null || lt.version != st.version) {
                st.version
            } else {
                null
            }
        }.distinct()
        if (changedVersions.isNotEmpty()) {
            return changedVersions.joinToString("，")
        }
        // When no tar changed, the label is the region version, or else all tar versions joined
        // with a fullwidth comma.
        return regionVersion
            ?: server.tarList.map { it.version }.distinct().joinToString("，")
    }

    /**
     * The data source defaults to the one in the local record, so a record installed under another
     * source is looked up in its own directory.
     */
    fun allTarsOk(
        context: Context,
        local: RegionInstallRecord?,
        server: RegionDetail,
        dataSourceId: Int = local?.dataSourceId ?: TileServerDataSource.dataSourceId,
    ): Boolean {
        // The counts must match, and every server tar must have an "OK" local entry whose db file
        // exists under the region directory.
        if (local == null || local.tars.size != server.tarList.size) {
            return false
        }
        val base = RegionalStoragePaths.regionDir(context, server.regionId, dataSourceId)
        for (tar in server.tarList) {
            val rec = local.tars[tar.tarName] ?: return false
            if (rec.status != "OK") {
                return false
            }
            val rel = rec.dbRelativePath ?: return false
            val f = File(base, rel)
            if (!f.isFile) {
                return false
            }
        }
        return true
    }

    /**
     * Keeps the order given by the caller and stamps the current time in milliseconds.
     */
    fun writeManifest(context: Context, orderedDbAbsolutePaths: List<String>, dataSourceId: Int) {
        val arr = JSONArray()
        orderedDbAbsolutePaths.forEach { arr.put(it) }
        val o = JSONObject().apply {
            put("regional_tile_dbs", arr)
            put("data_source", dataSourceId)
            put("updated_at", System.currentTimeMillis())
        }
        val mf = RegionalStoragePaths.manifestFile(context, dataSourceId)
        mf.parentFile?.mkdirs()
        mf.writeText(o.toString(2))
    }

    /**
     * A missing file, a parse error or a missing array all give an empty list, and empty entries
     * are skipped.
     */
    fun readManifestRegionalTileDbPaths(context: Context, dataSourceId: Int = TileServerDataSource.dataSourceId): List<String> {
        val f = RegionalStoragePaths.manifestFile(context, dataSourceId)
        if (!f.isFile) {
            return emptyList()
        }
        return runCatching {
            val o = JSONObject(f.readText())
            val arr = o.optJSONArray("regional_tile_dbs") ?: return emptyList()
            buildList {
                for (i in 0 until arr.length()) {
                    val s = arr.optString(i, "")
                    if (s.isNotEmpty()) {
                        add(s)
                    }
                }
            }
        }.getOrElse { emptyList() }
    }

    fun filterManifestPathsForRegion(
        regionId: Int,
        allPaths: List<String>,
        dataSourceId: Int = TileServerDataSource.dataSourceId,
    ): List<String> {
        // The trailing separator keeps region 4 from matching a path under "/<ds>/42/". The
        // backslash form covers Windows-style paths.
        val dsName = RegionalStoragePaths.dsDirName(dataSourceId)
        val needleUnix = "/$dsName/$regionId/"
        val needleWin = "\\$dsName\\$regionId\\"
        return allPaths.filter { it.contains(needleUnix) || it.contains(needleWin) }
    }

    fun rebuildManifestFromDisk(context: Context, dataSourceId: Int = TileServerDataSource.dataSourceId) {
        val root = RegionalStoragePaths.dataSourceRoot(context, dataSourceId)
        // If there is no data-source directory, the manifest is deleted instead of being written
        // empty.
        if (!root.isDirectory) {
            RegionalStoragePaths.manifestFile(context, dataSourceId).delete()
            return
        }
        val paths = mutableListOf<Pair<Int, String>>()
        for (dir in root.listFiles().orEmpty()) {
            // Directories whose names are not integers are skipped. Records are read through the
            // cache.
            val id = dir.name.toIntOrNull() ?: continue
            val rec = readRegionInstall(context, id, dataSourceId) ?: continue
            for (t in rec.tars.values) {
                if (t.status != "OK") {
                    continue
                }
                val rel = t.dbRelativePath ?: continue
                if (rel.isEmpty()) {
                    continue
                }
                val dbFile = File(dir, rel)
                if (dbFile.isFile) {
                    paths.add(id to dbFile.absolutePath)
                }
            }
        }
        // The list is sorted by region id ascending. The sort is stable, so within one region the
        // paths keep the iteration order of the record's tar map.
        paths.sortBy { it.first }
        writeManifest(context, paths.map { it.second }, dataSourceId)
    }

    /**
     * The cache entry is removed first, so the rebuild below cannot pick up the deleted record
     * from memory.
     */
    fun deleteRegionInstall(context: Context, regionId: Int, dataSourceId: Int = TileServerDataSource.dataSourceId) {
        installCache.remove(cacheKey(dataSourceId, regionId))
        val dir = RegionalStoragePaths.regionDir(context, regionId, dataSourceId)
        if (dir.exists()) {
            dir.deleteRecursively()
        }
        rebuildManifestFromDisk(context, dataSourceId)
    }

    /**
     * Returns null for blank input, a parse failure or a region id mismatch. The mismatch check
     * keeps a cached payload for another region from being used.
     */
    fun detailFromCachedJson(regionId: Int, rawJson: String?): RegionDetail? {
        if (rawJson.isNullOrBlank()) {
            return null
        }
        val detail = RegionJsonParser.parseDetailResponse(rawJson).getOrNull()
        return detail?.takeIf { it.regionId == regionId }
    }
}
