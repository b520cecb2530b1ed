/*
 * Stores each region's install record as a JSON file and keeps, per data source, a manifest
 * listing installed tile database paths. It also decides from server list and detail data whether
 * an installed region needs an update and which version label to show. Record reads go through
 * installCache, keyed by data source and region id; reads and writes fill it, while the invalidate
 * and delete methods clear entries. rebuildManifestFromDisk scans region directories, reads each
 * record and rewrites the manifest, and deleteRegionInstall ends by calling it. The version
 * helpers share compareRegionVersions, which orders numeric strings as numbers and all others as
 * text.
 */
package ai.garvevel.maps.regionaloffline.release_v2.internal

import android.content.Context
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

internal object RegionPackageStore {

    private const val TAG = "RegionPackageStore"

    /**
     * Data source comes first, so region 5 of source 2 gives "2_5", which keeps records of
     * different sources apart.
     */
    private fun cacheKey(dataSourceId: Int, regionId: Int) = "${dataSourceId}_$regionId"

    /**
     * Holds only records that were read or written successfully, and is safe for concurrent map
     * access.
     */
    private val installCache = ConcurrentHashMap<String, RegionInstallRecord>()

    /**
     * Only the cached entry is dropped; the JSON file stays, and the next read reloads it from
     * disk.
     */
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
        val key = cacheKey(dataSourceId, regionId)
        // A cache hit returns without touching the file, so edits made to the file by other means
        // stay unseen until the entry is invalidated.
        installCache[key]?.let { return it }
        // A null result is not cached, so a file written later is picked up by the next read.
        val loaded = readRegionInstallFromDisk(context, regionId, dataSourceId) ?: return null
        installCache[key] = loaded
        return loaded
    }

    private fun readRegionInstallFromDisk(
        context: Context,
        regionId: Int,
        dataSourceId: Int,
    ): RegionInstallRecord? {
        val f = RegionalStoragePaths.regionJsonFile(context, regionId, dataSourceId)
        if (!f.isFile) return null
        // Any read or parse failure is logged and becomes null instead of throwing.
        return runCatching {
            val o = JSONObject(f.readText())
            // A missing "tars" object yields a record with no tars.
            val tarsObj = o.optJSONObject("tars") ?: JSONObject()
            val tars = mutableMapOf<String, TarInstallRecord>()
            val keys = tarsObj.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                // getJSONObject throws when an entry is not an object, which fails the whole
                // record through runCatching.
                val t = tarsObj.getJSONObject(k)
                // Defaults come from the map key: "roads.tar.gz" gives stem "roads" after
                // stripping ".gz" and then ".tar". Empty path and error strings turn back into
                // null, matching how writeRegionInstall stores null.
                tars[k] = TarInstallRecord(
                    tarName = t.optString("tar_name", k),
                    version = t.optString("version", ""),
                    status = t.optString("status", ""),
                    stem = t.optString("stem", k.removeSuffix(".gz").removeSuffix(".tar")),
                    dbRelativePath = t.optString("db_relative_path", "").ifEmpty { null },
                    lastError = t.optString("last_error", "").ifEmpty { null },
                )
            }
            // regionVersion falls back to the "data.version" field inside last_detail_json. Region
            // id and data source fall back to the requested values.
            RegionInstallRecord(
                regionId = o.optInt("region_id", regionId),
                installedAt = o.optLong("installed_at", 0L),
                regionVersion = o.optString("region_version", "").ifEmpty { null }
                    ?: regionVersionFromDetailJson(o.optString("last_detail_json", "")),
                tars = tars,
                lastError = o.optString("last_error", "").ifEmpty { null },
                lastDetailJson = o.optString("last_detail_json", "").ifEmpty { null },
                dataSourceId = o.optInt("data_source", dataSourceId),
            )
        }.onFailure { Timber.tag(TAG).w(it, "readRegionInstall failed") }.getOrNull()
    }

    fun writeRegionInstall(context: Context, record: RegionInstallRecord) {
        val ds = record.dataSourceId
        val f = RegionalStoragePaths.regionJsonFile(context, record.regionId, ds)
        // Creates the region directory so writeText can create the file.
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
                    // Null is written as an empty string, which the reader maps back to null.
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
        // The cache is updated only after writeText returns, so a failed write leaves the previous
        // cached record in place.
        installCache[cacheKey(ds, record.regionId)] = record
    }

    /**
     * With no local install, this returns false. Otherwise an update is needed when the tar name
     * sets differ, any tar is not "OK" or has another version, or both region versions are
     * non-blank and differ.
     */
    fun needsUpdate(local: RegionInstallRecord?, server: RegionDetail): Boolean {
        if (local == null) return false
        val serverTars = server.tarList.associateBy { it.tarName }
        if (serverTars.keys != local.tars.keys) return true
        for ((_, st) in serverTars) {
            val lt = local.tars[st.tarName] ?: return true
            if (lt.status != "OK") return true
            if (lt.version != st.version) return true
        }
        val sv = server.version
        // A blank version on either side skips this check, so server "12" against a local null
        // reports no update here.
        if (!sv.isNullOrBlank() && !local.regionVersion.isNullOrBlank() && sv != local.regionVersion) return true
        return false
    }

    /**
     * Compares region versions numerically when both parse as numbers, otherwise lexicographically.
     * A null or blank version sorts lowest.
     */
    fun compareRegionVersions(a: String?, b: String?): Int {
        val va = a?.takeIf { it.isNotBlank() }
        val vb = b?.takeIf { it.isNotBlank() }
        if (va == null && vb == null) return 0
        if (va == null) return -1
        if (vb == null) return 1
        // Example: "9" against "10" compares as numbers and gives -1, where text order would put
        // "9" after "10". "9" against "v10" compares as text.
        val na = va.toLongOrNull()
        val nb = vb.toLongOrNull()
        if (na != null && nb != null) return na.compareTo(nb)
        return va.compareTo(vb)
    }

    /**
     * True when the detail has a version that is older than [listVersion].
     */
    fun isDetailStaleAgainstList(detail: RegionDetail, listVersion: String): Boolean {
        // A detail without a version is never considered stale.
        val dv = detail.version?.takeIf { it.isNotBlank() } ?: return false
        return compareRegionVersions(dv, listVersion) < 0
    }

    /**
     * Version label to show for an available update, preferring the list version when the detail is
     * missing, up to date or older than the list.
     */
    fun resolveUpdateDisplayVersion(
        local: RegionInstallRecord?,
        detail: RegionDetail?,
        listVersion: String?,
    ): String? {
        // A blank list version is treated as absent.
        val listTrimmed = listVersion?.takeIf { it.isNotBlank() }
        if (local == null) {
            return listTrimmed ?: detail?.version
        }
        // Example: local "3", list "5", detail "4". The list differs from the installed version
        // and the detail is older than the list, so "5" is returned.
        if (listTrimmed != null && needsUpdateFromListVersion(local, listTrimmed)) {
            val preferListBecauseDetailLagsOrFullyAligned =
                detail == null ||
                    !needsUpdate(local, detail) ||
                    isDetailStaleAgainstList(detail, listTrimmed)
            if (preferListBecauseDetailLagsOrFullyAligned) {
                return listTrimmed
            }
        }
        // Reached when the list shows no update, or when the detail is newer than the list and
        // reports its own update.
        if (detail != null) {
            return formatUpdateVersionLabel(local, detail)
        }
        return listTrimmed
    }

    /** Keeps one row per [RegionListItem.regionId]: the one with the latest version, then timestamp. */
    fun dedupeListItemsByLatestVersion(items: List<RegionListItem>): List<RegionListItem> {
        // Ties on version go to the larger timestamp, with null counting as oldest. A full tie
        // keeps the item seen first. Groups keep the order in which region ids first appear.
        return items
            .groupBy { it.regionId }
            .map { (_, group) ->
                group.reduce { best, next ->
                    when {
                        compareRegionVersions(next.version, best.version) > 0 -> next
                        compareRegionVersions(next.version, best.version) < 0 -> best
                        (next.timestamp ?: Long.MIN_VALUE) > (best.timestamp ?: Long.MIN_VALUE) -> next
                        else -> best
                    }
                }
            }
    }

    /** One entry per region id, using the rules of [dedupeListItemsByLatestVersion]. */
    fun latestVersionsByRegionId(items: List<RegionListItem>): Map<Int, String> {
        // A region whose winning item has a null or blank version is left out. No other item of
        // that region is used in its place.
        return dedupeListItemsByLatestVersion(items)
            .mapNotNull { item -> item.version?.takeIf { it.isNotBlank() }?.let { item.regionId to it } }
            .toMap()
    }

    /** Update check from a list item's version only (no detail JSON required). */
    fun needsUpdateFromList(
        local: RegionInstallRecord?,
        item: RegionListItem,
    ): Boolean {
        // Without a list version, no update is reported.
        val serverVersion = item.version ?: return false
        return needsUpdateFromListVersion(local, serverVersion)
    }

    /** Same rule as [needsUpdateFromList] but uses an already resolved list version. */
    fun needsUpdateFromListVersion(
        local: RegionInstallRecord?,
        serverVersion: String,
    ): Boolean {
        if (local == null) return false
        // Without a recorded region version, no update is reported. Any inequality counts as an
        // update, including a server version lower than the local one.
        val localVer = local.regionVersion ?: return false
        return serverVersion != localVer
    }

    /**
     * Reads the "version" field of the "data" object. Malformed JSON, a missing object or an empty
     * value gives null.
     */
    private fun regionVersionFromDetailJson(rawDetailJson: String): String? {
        if (rawDetailJson.isBlank()) return null
        return runCatching {
            JSONObject(rawDetailJson).optJSONObject("data")?.optString("version")?.ifEmpty { null }
        }.getOrNull()
    }

    /** Version label for an update prompt: the region version, or the changed tar versions. */
    fun formatUpdateVersionLabel(
        local: RegionInstallRecord?,
        server: RegionDetail,
    ): String {
        val sv = server.version
        // When there is no install, or the region version changed, the server region version is
        // the label.
        if (!sv.isNullOrBlank() && sv != local?.regionVersion) return sv
        // Otherwise the label lists new or changed tar versions, without duplicates and in server
        // order, joined with a fixed separator.
        val changedVersions = server.tarList
            .mapNotNull { st ->
                val lt = local?.tars?.get(st.tarName)
                if (lt == null || lt.version != st.version) st.version else null
            }
            .distinct()
        if (changedVersions.isNotEmpty()) {
            return changedVersions.joinToString("\ufffd\ufffd")
        }
        // When no tar version changed, the label falls back to the region version and then to
        // every tar version.
        if (!sv.isNullOrBlank()) return sv
        return server.tarList.map { it.version }.distinct().joinToString("\ufffd\ufffd")
    }

    /**
     * Requires equal tar counts, and for every server tar a local record with status "OK", a
     * relative path, and an existing file under the region directory.
     */
    fun allTarsOk(context: Context, local: RegionInstallRecord?, server: RegionDetail, dataSourceId: Int = local?.dataSourceId ?: TileServerDataSource.dataSourceId): Boolean {
        if (local == null) return false
        if (local.tars.size != server.tarList.size) return false
        val base = RegionalStoragePaths.regionDir(context, server.regionId, dataSourceId)
        for (tar in server.tarList) {
            val rec = local.tars[tar.tarName] ?: return false
            if (rec.status != "OK") return false
            val rel = rec.dbRelativePath ?: return false
            if (!File(base, rel).isFile) return false
        }
        return true
    }


    /**
     * Overwrites the manifest, keeping paths in the given order and stamping the current time.
     */
    fun writeManifest(
        context: Context,
        orderedDbAbsolutePaths: List<String>,
        dataSourceId: Int,
    ) {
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
     * A missing file or a parse failure gives an empty list. Empty entries are skipped.
     */
    fun readManifestRegionalTileDbPaths(context: Context, dataSourceId: Int = TileServerDataSource.dataSourceId): List<String> {
        val f = RegionalStoragePaths.manifestFile(context, dataSourceId)
        if (!f.isFile) return emptyList()
        return runCatching {
            val o = JSONObject(f.readText())
            val arr = o.optJSONArray("regional_tile_dbs") ?: return@runCatching emptyList<String>()
            val list = mutableListOf<String>()
            for (i in 0 until arr.length()) {
                val s = arr.optString(i, "")
                if (s.isNotEmpty()) list.add(s)
            }
            list
        }.getOrElse { emptyList() }
    }

    /**
     * Keep only DB paths that belong to [regionId].
     * Uses the directory name pattern `{ds_name}/{regionId}/` so region 9 does not match region 97/98/99.
     */
    fun filterManifestPathsForRegion(regionId: Int, allPaths: List<String>, dataSourceId: Int = TileServerDataSource.dataSourceId): List<String> {
        val dsName = RegionalStoragePaths.dsDirName(dataSourceId)
        val needleUnix = "/$dsName/${regionId}/"
        // Both separator styles are checked, so manifests with either kind of path match.
        val needleWin = "\\$dsName\\${regionId}\\"
        return allPaths.filter { path ->
            path.contains(needleUnix) || path.contains(needleWin)
        }
    }

    fun rebuildManifestFromDisk(context: Context, dataSourceId: Int = TileServerDataSource.dataSourceId) {
        val root = RegionalStoragePaths.dataSourceRoot(context, dataSourceId)
        // With no data source directory, the manifest is deleted instead of being written empty.
        if (!root.isDirectory) {
            RegionalStoragePaths.manifestFile(context, dataSourceId).delete()
            return
        }
        val paths = mutableListOf<Pair<Int, String>>()
        // Directories with non-numeric names and regions without a readable record are skipped.
        // Records come through readRegionInstall, so cached entries win over the files.
        root.listFiles()?.forEach { dir ->
            val id = dir.name.toIntOrNull() ?: return@forEach
            val record = readRegionInstall(context, id, dataSourceId) ?: return@forEach
            for (t in record.tars.values) {
                if (t.status != "OK") continue
                val rel = t.dbRelativePath ?: continue
                if (rel.isEmpty()) continue
                val dbFile = File(dir, rel)
                if (dbFile.isFile) {
                    paths.add(id to dbFile.absolutePath)
                }
            }
        }
        // sortBy is stable, so regions end up in ascending id order while each region keeps its
        // own tar order.
        if (paths.size > 1) {
            paths.sortBy { it.first }
        }
        // Also runs when no database qualifies, writing a manifest with an empty array.
        writeManifest(context, paths.map { it.second }, dataSourceId)
    }

    fun deleteRegionInstall(context: Context, regionId: Int, dataSourceId: Int = TileServerDataSource.dataSourceId) {
        // The cache entry is dropped first, so no later read returns the deleted record.
        installCache.remove(cacheKey(dataSourceId, regionId))
        val dir = RegionalStoragePaths.regionDir(context, regionId, dataSourceId)
        if (dir.exists()) {
            dir.deleteRecursively()
        }
        rebuildManifestFromDisk(context, dataSourceId)
    }

    /**
     * Blank input, a parse failure, or a detail for another region id all give null.
     */
    fun detailFromCachedJson(regionId: Int, rawJson: String?): RegionDetail? {
        if (rawJson.isNullOrBlank()) return null
        val detail = RegionJsonParser.parseDetailResponse(rawJson).getOrNull() ?: return null
        return detail.takeIf { it.regionId == regionId }
    }
}
