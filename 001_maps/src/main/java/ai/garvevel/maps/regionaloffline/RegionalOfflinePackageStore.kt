/*
 * Keeps install records for regional offline tile packages as one JSON file per region, with an
 * in-memory cache keyed by data source and region in front of them. It also decides from list or
 * detail data whether an installed region needs an update. Reads go through readRegionInstall,
 * which fills the cache on a miss, and writeRegionInstall writes the file and then replaces the
 * cached entry. deleteRegionInstall drops the entry, removes the region directory and then
 * rebuilds the manifest of absolute tile-database paths from what remains on disk. The version
 * helpers compare all-digit strings as numbers and other strings as text, and choose the version
 * shown on an update badge.
 */
package ai.garvevel.maps.regionaloffline

import android.content.Context
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.comparisons.compareValues
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

internal object RegionalOfflinePackageStore {

    private const val TAG = "RegionalOfflinePackageStore"

    /** JSON 写入时与 [dataSourceId] 一致；缓存 key 含 dataSourceId，避免跨源误读。 */
    private val installCache = ConcurrentHashMap<String, RegionInstallRecord>()

    /**
     * For example, data source 3 and region 42 give "3_42"; the separator keeps pairs such as 1/23
     * and 12/3 apart.
     */
    private fun cacheKey(dataSourceId: Int, regionId: Int): String = "${dataSourceId}_$regionId"

    /** 删除某区域缓存后，下次 [readRegionInstall] 会从磁盘重载。 */
    fun invalidateInstallCache(regionId: Int, dataSourceId: Int = RegionalOfflineDataSource.dataSourceId) {
        // Only the memory entry goes away and the JSON file stays, so the next read parses it
        // again.
        installCache.remove(cacheKey(dataSourceId, regionId))
    }

    fun invalidateAllInstallCache() {
        // Clears entries for every data source, so every later read goes to disk once.
        installCache.clear()
    }

    /**
     * 从内存或磁盘读取安装记录。
     * 勿在主线程频繁对未命中的 region 调用：未命中会读文件。
     */
    fun readRegionInstall(
        context: Context,
        regionId: Int,
        dataSourceId: Int = RegionalOfflineDataSource.dataSourceId
    ): RegionInstallRecord? {
        val ck = cacheKey(dataSourceId, regionId)
        // A hit returns the cached record without looking at the file, so edits made to the JSON
        // by other means stay unseen until the entry is invalidated.
        installCache[ck]?.let { return it }
        // A missing or unparsable file gives null, which is not cached, so each later call tries
        // the disk again.
        val loaded = readRegionInstallFromDisk(context, regionId, dataSourceId) ?: return null
        installCache[ck] = loaded
        return loaded
    }

    private fun readRegionInstallFromDisk(
        context: Context,
        regionId: Int,
        dataSourceId: Int
    ): RegionInstallRecord? {
        val f = RegionalOfflinePaths.regionJsonFile(context, regionId, dataSourceId)
        if (!f.isFile) return null
        return runCatching {
            val o = JSONObject(f.readText())
            // A record without "tars" becomes an empty tar map instead of a failure.
            val tarsObj = o.optJSONObject("tars") ?: JSONObject()
            val tars = buildMap<String, TarInstallRecord> {
                val keys = tarsObj.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    // getJSONObject throws if an entry is not an object, and runCatching then
                    // turns the whole record into null.
                    val t = tarsObj.getJSONObject(k)
                    put(
                        k,
                        TarInstallRecord(
                            tarName = t.optString("tar_name", k),
                            version = t.optString("version", ""),
                            status = t.optString("status", ""),
                            stem = t.optString("stem", k.removeSuffix(".gz").removeSuffix(".tar")),
                            dbRelativePath = t.optString("db_relative_path", "").takeIf { it.isNotEmpty() },
                            lastError = t.optString("last_error", "").takeIf { it.isNotEmpty() }
                        )
                    )
                }
            }
            // Missing ids fall back to the call arguments. An empty region_version falls back to
            // data.version inside the stored last_detail_json.
            RegionInstallRecord(
                regionId = o.optInt("region_id", regionId),
                installedAt = o.optLong("installed_at", 0L),
                regionVersion = o.optString("region_version", "").takeIf { it.isNotEmpty() }
                    ?: regionVersionFromDetailJson(o.optString("last_detail_json", "")),
                dataSourceId = o.optInt("data_source", dataSourceId),
                tars = tars,
                lastError = o.optString("last_error", "").takeIf { it.isNotEmpty() },
                lastDetailJson = o.optString("last_detail_json", "").takeIf { it.isNotEmpty() }
            )
        }.onFailure {
            // The failure is logged and swallowed, and the caller just sees null.
            Timber.tag(TAG).w(it, "readRegionInstall failed")
        }.getOrNull()
    }

    fun writeRegionInstall(context: Context, record: RegionInstallRecord) {
        val ds = record.dataSourceId
        val f = RegionalOfflinePaths.regionJsonFile(context, record.regionId, ds)
        f.parentFile?.mkdirs()
        val tarsObj = JSONObject()
        for ((name, t) in record.tars) {
            val o = JSONObject()
            o.put("tar_name", t.tarName)
            o.put("version", t.version)
            o.put("status", t.status)
            o.put("stem", t.stem)
            // Nulls are stored as empty strings, and readRegionInstallFromDisk maps them back.
            o.put("db_relative_path", t.dbRelativePath ?: "")
            o.put("last_error", t.lastError ?: "")
            tarsObj.put(name, o)
        }
        val root = JSONObject()
        root.put("region_id", record.regionId)
        root.put("installed_at", record.installedAt)
        root.put("region_version", record.regionVersion ?: "")
        root.put("data_source", ds)
        root.put("tars", tarsObj)
        root.put("last_error", record.lastError ?: "")
        root.put("last_detail_json", record.lastDetailJson ?: "")
        // writeText replaces the whole file. The cache is updated only after the write returns, so
        // a throwing write leaves the old cached record.
        f.writeText(root.toString(2))
        installCache[cacheKey(ds, record.regionId)] = record
    }

    /**
     * With nothing installed this reports no update. It returns true when the tar name sets
     * differ, when a tar is not "OK" or when a tar version differs. Region versions are compared
     * only when both are non-blank.
     */
    fun needsUpdate(local: RegionInstallRecord?, server: RegionDetail): Boolean {
        if (local == null) return false
        // If the server lists the same tar name twice, associateBy keeps the last one.
        val serverTars = server.tarList.associateBy { it.tarName }
        if (serverTars.keys != local.tars.keys) return true
        for (st in serverTars.values) {
            val lt = local.tars[st.tarName] ?: return true
            if (lt.status != "OK") return true
            if (lt.version != st.version) return true
        }
        if (!server.version.isNullOrBlank() && local.regionVersion.isNullOrBlank().not() &&
            server.version != local.regionVersion
        ) {
            return true
        }
        return false
    }

    /**
     * 比较服务端 region 版本号（用于列表去重）。
     * 纯数字字符串按数值大小比较；否则按字符串比较。
     */
    fun compareRegionVersions(a: String?, b: String?): Int {
        // Blank sorts below non-blank. "10" vs "9" compares as numbers and gives positive. "v10"
        // vs "v9" compares as text and gives negative, because '1' < '9'.
        if (a.isNullOrBlank() && b.isNullOrBlank()) return 0
        if (a.isNullOrBlank()) return -1
        if (b.isNullOrBlank()) return 1
        val na = a.toLongOrNull()
        val nb = b.toLongOrNull()
        if (na != null && nb != null) return na.compareTo(nb)
        return a.compareTo(b)
    }

    /**
     * 详情接口数据比列表旧（列表版本号已升级，详情仍为旧 region version）。
     */
    fun isDetailStaleAgainstList(detail: RegionDetail, listVersion: String): Boolean {
        // A detail without a version is never considered stale.
        if (detail.version.isNullOrBlank()) return false
        return compareRegionVersions(detail.version, listVersion) < 0
    }

    /**
     * 解析列表「更新」角标上展示的服务端版本；已安装时保证与列表项判定一致。
     */
    fun resolveUpdateDisplayVersion(
        local: RegionInstallRecord?,
        detail: RegionDetail?,
        listVersion: String?
    ): String? {
        // When nothing is installed, this shows the non-blank list version, or else the detail
        // version, which may be null.
        if (local == null) {
            return listVersion?.takeIf { it.isNotBlank() } ?: detail?.version
        }
        val list = listVersion?.takeIf { it.isNotBlank() }
        // Example: local "3", list "5", detail "4". needsUpdate is true, but "4" < "5" marks the
        // detail as stale, so "5" is returned.
        if (list != null && needsUpdateFromListVersion(local, list)) {
            val preferList = detail == null ||
                !needsUpdate(local, detail) ||
                isDetailStaleAgainstList(detail, list)
            if (preferList) return list
        }
        // Reached when the list shows no change, or when the detail is newer and differs;
        // tar-level changes then drive the label.
        if (detail != null) {
            return formatUpdateVersionLabel(local, detail)
        }
        // With no detail, this returns the list version even when it equals the local one, or
        // null.
        return list
    }

    /** 按 regionId 折叠，保留版本号最大的一条（版本相同时取 timestamp 较大者）。 */
    fun dedupeListItemsByLatestVersion(items: List<RegionListItem>): List<RegionListItem> {
        // groupBy keeps the order in which regions first appear. Among equal items maxWithOrNull
        // keeps the first, and a null timestamp ranks lowest. Example: region 7 with ("2",100),
        // ("2",200), ("1",300) keeps ("2",200).
        return items.groupBy { it.regionId }.map { (_, group) ->
            group.maxWithOrNull { a, b ->
                val byVersion = compareRegionVersions(a.version, b.version)
                if (byVersion != 0) return@maxWithOrNull byVersion
                (a.timestamp ?: Long.MIN_VALUE).compareTo(b.timestamp ?: Long.MIN_VALUE)
            } ?: group.first()
        }
    }

    /** 各 regionId 在列表中的最新版本号（与 [dedupeListItemsByLatestVersion] 一致）。 */
    fun latestVersionsByRegionId(items: List<RegionListItem>): Map<Int, String> =
        dedupeListItemsByLatestVersion(items).mapNotNull { item ->
            item.version?.takeIf { it.isNotBlank() }?.let { item.regionId to it }
        }.toMap()

    fun needsUpdateFromList(local: RegionInstallRecord?, item: RegionListItem): Boolean {
        // A list item without a version never prompts an update.
        val serverVersion = item.version ?: return false
        return needsUpdateFromListVersion(local, serverVersion)
    }

    /** 列表服务端版本与本地 region 版本不一致即可提示更新（不要求拉详情）。 */
    fun needsUpdateFromListVersion(local: RegionInstallRecord?, serverVersion: String): Boolean {
        if (local == null) return false
        // A local record without a region version never prompts. The test is plain inequality, so
        // a lower list version also counts as an update.
        val localVersion = local.regionVersion ?: return false
        return serverVersion != localVersion
    }

    private fun regionVersionFromDetailJson(rawDetailJson: String): String? {
        if (rawDetailJson.isBlank()) return null
        return runCatching {
            // optString gives "" when "version" is missing, and takeIf turns that into null. Any
            // parse error also yields null.
            JSONObject(rawDetailJson).optJSONObject("data")?.optString("version")
                ?.takeIf { it.isNotEmpty() }
        }.getOrNull()
    }

    /** 详情顶层或 tar 列表中的最新版本展示（与 [needsUpdate] 口径一致）。 */
    fun formatUpdateVersionLabel(local: RegionInstallRecord?, server: RegionDetail): String {
        val regionVersion = server.version?.takeIf { it.isNotBlank() }
        // A null local record counts as differing, so any non-blank region version is returned.
        if (regionVersion != null && regionVersion != local?.regionVersion) {
            return regionVersion
        }
        // Collects the distinct versions of tars that are new or changed. Example: a v1 (local
        // v1), b v2 (local v1), c v2 (new) gives "v2".
        val updatedTarVersions = server.tarList.mapNotNull { st ->
            val lt = local?.tars?.get(st.tarName)
            if (lt == null || lt.version != st.version) st.version else null
        }.distinct()
        if (updatedTarVersions.isNotEmpty()) {
            return updatedTarVersions.joinToString("，")
        }
        // With no difference found, this falls back to the region version, or else to every
        // distinct tar version; an empty tar list gives "".
        return regionVersion ?: server.tarList.map { it.version }.distinct().joinToString("，")
    }

    fun allTarsOk(
        context: Context,
        local: RegionInstallRecord?,
        server: RegionDetail,
        dataSourceId: Int = local?.dataSourceId ?: RegionalOfflineDataSource.dataSourceId
    ): Boolean {
        // Equal counts plus a lookup for every server tar name mean the local record has no extra
        // tars, as long as server names are unique.
        if (local == null || local.tars.size != server.tarList.size) return false
        // Relative db paths resolve against this region directory for the chosen data source.
        val base = RegionalOfflinePaths.regionDir(context, server.regionId, dataSourceId)
        for (st in server.tarList) {
            val lt = local.tars[st.tarName] ?: return false
            if (lt.status != "OK") return false
            val rel = lt.dbRelativePath ?: return false
            val dbFile = File(base, rel)
            if (!dbFile.isFile) return false
        }
        return true
    }

    /**
     * Paths are written in the given order, and the previous manifest is overwritten. updated_at
     * is wall-clock milliseconds.
     */
    fun writeManifest(context: Context, orderedDbAbsolutePaths: List<String>, dataSourceId: Int) {
        val arr = JSONArray()
        for (p in orderedDbAbsolutePaths) {
            arr.put(p)
        }
        val root = JSONObject()
        root.put("regional_tile_dbs", arr)
        root.put("data_source", dataSourceId)
        root.put("updated_at", System.currentTimeMillis())
        val mf = RegionalOfflinePaths.manifestFile(context, dataSourceId)
        mf.parentFile?.mkdirs()
        mf.writeText(root.toString(2))
    }

    fun readManifestRegionalTileDbPaths(context: Context, dataSourceId: Int = RegionalOfflineDataSource.dataSourceId): List<String> {
        val f = RegionalOfflinePaths.manifestFile(context, dataSourceId)
        // A missing file, a missing array or a parse error all give an empty list, and empty
        // entries are skipped.
        if (!f.isFile) return emptyList()
        return runCatching {
            val root = JSONObject(f.readText())
            val arr = root.optJSONArray("regional_tile_dbs") ?: return emptyList()
            buildList {
                for (i in 0 until arr.length()) {
                    val p = arr.optString(i, "")
                    if (p.isNotEmpty()) add(p)
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * manifest 中的路径为绝对路径，形如 .../&lt;ds&gt;/&lt;regionId&gt;/x.db。
     * 过滤出指定 regionId 的条目。
     */
    fun filterManifestPathsForRegion(
        regionId: Int,
        allPaths: List<String>,
        dataSourceId: Int = RegionalOfflineDataSource.dataSourceId
    ): List<String> {
        val dsDir = RegionalOfflinePaths.dsDirName(dataSourceId)
        // The leading separator stops region 12 from matching ".../112/...". The backslash form
        // matches Windows-style paths.
        val needleUnix = "/$dsDir/$regionId/"
        val needleWin = "\\$dsDir\\$regionId\\"
        return allPaths.filter { it.contains(needleUnix) || it.contains(needleWin) }
    }

    fun rebuildManifestFromDisk(context: Context, dataSourceId: Int = RegionalOfflineDataSource.dataSourceId) {
        val root = RegionalOfflinePaths.dataSourceRoot(context, dataSourceId)
        // Without a data-source directory nothing is installed, so the manifest file is deleted.
        if (!root.isDirectory) {
            RegionalOfflinePaths.manifestFile(context, dataSourceId).delete()
            return
        }
        val paths = mutableListOf<Pair<Int, String>>()
        // listFiles returning null counts as empty. Directories whose names are not integers are
        // skipped.
        for (dir in root.listFiles().orEmpty()) {
            val id = dir.name.toIntOrNull() ?: continue
            // Reads go through the cache, so a cached record is used in place of the file on disk.
            val record = readRegionInstall(context, id, dataSourceId) ?: continue
            for (t in record.tars.values) {
                // Only "OK" tars with a non-empty relative path and an existing file are listed.
                if (t.status != "OK") continue
                val rel = t.dbRelativePath ?: continue
                if (rel.isEmpty()) continue
                val dbFile = File(dir, rel)
                if (dbFile.isFile) {
                    paths.add(id to dbFile.absolutePath)
                }
            }
        }
        // sortBy is stable, so regions ascend by id while each region keeps its tar-map order.
        // Example: (12,a),(3,b) becomes b,a.
        paths.sortBy { it.first }
        writeManifest(context, paths.map { it.second }, dataSourceId)
    }

    fun deleteRegionInstall(
        context: Context,
        regionId: Int,
        dataSourceId: Int = RegionalOfflineDataSource.dataSourceId
    ) {
        // The entry is removed before the directory is deleted. The rebuild then finds no
        // directory for this region, so its databases drop out of the manifest.
        installCache.remove(cacheKey(dataSourceId, regionId))
        val dir = RegionalOfflinePaths.regionDir(context, regionId, dataSourceId)
        if (dir.exists()) {
            dir.deleteRecursively()
        }
        rebuildManifestFromDisk(context, dataSourceId)
    }

    fun detailFromCachedJson(regionId: Int, rawJson: String?): RegionDetail? {
        if (rawJson.isNullOrBlank()) return null
        // Blank JSON, a parse failure, or a detail for another region all give null.
        return RegionalOfflineJsonParser.parseDetailResponse(rawJson).getOrNull()?.takeIf { it.regionId == regionId }
    }
}

/**
 * Orders pairs by region id ascending, the same key rebuildManifestFromDisk sorts on; the type
 * parameter T plays no part in the comparison.
 */
class RegionalOfflinePackageStoreRebuildManifestComparator<T> : Comparator<Pair<Int, String>> {
    override fun compare(a: Pair<Int, String>, b: Pair<Int, String>): Int =
        compareValues(a.first, b.first)
}
