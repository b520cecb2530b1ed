/*
 * Reads a per-data-source SQLite cache of preview resources in read-only mode, answering whether a
 * key has a non-empty payload, returning that payload decoded, or counting non-empty rows. The
 * probe and read paths open a fresh connection per attempt through openReadOnly, try up to
 * PROBE_RETRIES times, and log then return false or null once every attempt has thrown. The count
 * path opens once, without retry, and yields 0 on any failure. No connection is kept between
 * calls, so callers need no setup order.
 */
package ai.garvevel.maps.regionaloffline.release_v2.preview.store

import ai.garvevel.maps.regionaloffline.release_v2.internal.RegionalStoragePaths
import ai.garvevel.maps.regionaloffline.release_v2.internal.TileServerDataSource
import ai.garvevel.maps.regionaloffline.release_v2.resources.EngineCompression
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteReadOnlyDatabaseException
import timber.log.Timber
import java.io.File

/**
 * Reads the preview resources cache database for style cache probes and resource payloads.
 */
internal object PreviewResourceStore {
    private const val TAG = "PreviewResourceStore"
    /**
     * With 3 attempts there are at most two 25 ms sleeps, because the last attempt never sleeps.
     */
    private const val PROBE_RETRIES = 3
    private const val PROBE_RETRY_DELAY_MS = 25L

    fun databaseFile(
        context: Context,
        dataSourceId: Int = TileServerDataSource.dataSourceId
    ): File = RegionalStoragePaths.previewResourcesDbFile(context, dataSourceId)

    fun isStyleUriCached(
        context: Context,
        styleUri: String,
        dataSourceId: Int = TileServerDataSource.dataSourceId
    ): Boolean = isResourceCached(context, styleUri, dataSourceId)

    fun isResourceCached(
        context: Context,
        cacheKey: String,
        dataSourceId: Int = TileServerDataSource.dataSourceId
    ): Boolean {
        val dbFile = databaseFile(context, dataSourceId)
        // A missing file or blank key returns false without opening the database, so a cache that
        // was never created is not logged as a failure.
        if (!dbFile.isFile || cacheKey.isBlank()) {
            return false
        }
        // Rows whose data is empty count as absent, the same filter the read and count queries
        // use.
        return probeWithRetry(dbFile, cacheKey) { db ->
            db.rawQuery(
                "SELECT 1 FROM resources WHERE url = ? AND length(data) > 0 LIMIT 1",
                arrayOf(cacheKey)
            ).use { cursor -> cursor.moveToFirst() }
        }
    }

    fun readCachedResourceData(
        context: Context,
        cacheKey: String,
        dataSourceId: Int = TileServerDataSource.dataSourceId
    ): ByteArray? {
        val dbFile = databaseFile(context, dataSourceId)
        if (!dbFile.isFile || cacheKey.isBlank()) {
            return null
        }
        return readWithRetry(dbFile, cacheKey) { db ->
            db.rawQuery(
                "SELECT data, compressed FROM resources WHERE url = ? AND length(data) > 0 LIMIT 1",
                arrayOf(cacheKey)
            ).use { cursor ->
                if (!cursor.moveToFirst()) {
                    null
                } else {
                    // A null blob ends the use block with null instead of passing it to
                    // decompression.
                    val blob = cursor.getBlob(0) ?: return@use null
                    // A nonzero compressed column is passed on as the flag that tells
                    // EngineCompression whether to decompress.
                    val storedCompressed = cursor.getInt(1) != 0
                    EngineCompression.decompressIfNeeded(blob, storedCompressed)
                }
            }
        }
    }

    fun countCachedResources(dbFile: File): Int {
        if (!dbFile.isFile) {
            return 0
        }
        // Any exception, such as a missing resources table, yields 0 instead of propagating.
        return runCatching {
            SQLiteDatabase.openDatabase(
                dbFile.path,
                null,
                SQLiteDatabase.OPEN_READONLY
            ).use { db ->
                db.rawQuery("SELECT COUNT(*) FROM resources WHERE length(data) > 0", null).use { c ->
                    if (!c.moveToFirst()) 0 else c.getInt(0)
                }
            }
        }.getOrDefault(0)
    }

    // Retries the probe; waits briefly before the next attempt only when the database reported read-only.
    private inline fun probeWithRetry(
        dbFile: File,
        cacheKey: String,
        block: (SQLiteDatabase) -> Boolean
    ): Boolean {
        // Only the final attempt's exception is kept and logged.
        var lastError: Throwable? = null
        repeat(PROBE_RETRIES) { attempt ->
            try {
                // The non-local return leaves on the first attempt that completes, even when block
                // returns false; only a thrown error leads to another attempt.
                return openReadOnly(dbFile).use { db -> block(db) }
            } catch (error: Throwable) {
                lastError = error
                // Other exception types are retried at once with no delay.
                if (error is SQLiteReadOnlyDatabaseException && attempt < PROBE_RETRIES - 1) {
                    Thread.sleep(PROBE_RETRY_DELAY_MS)
                }
            }
        }
        Timber.tag(TAG).w(lastError, "preview cache probe failed uri=%s", cacheKey)
        return false
    }

    private inline fun readWithRetry(
        dbFile: File,
        cacheKey: String,
        block: (SQLiteDatabase) -> ByteArray?
    ): ByteArray? {
        var lastError: Throwable? = null
        repeat(PROBE_RETRIES) { attempt ->
            try {
                // As in probeWithRetry, a null result from block is returned at once and is not
                // retried.
                return openReadOnly(dbFile).use { db -> block(db) }
            } catch (error: Throwable) {
                lastError = error
                if (error is SQLiteReadOnlyDatabaseException && attempt < PROBE_RETRIES - 1) {
                    Thread.sleep(PROBE_RETRY_DELAY_MS)
                }
            }
        }
        Timber.tag(TAG).w(lastError, "preview cache read failed uri=%s", cacheKey)
        return null
    }

    /**
     * Each call opens a new connection, which the callers close through use.
     */
    private fun openReadOnly(dbFile: File): SQLiteDatabase =
        SQLiteDatabase.openDatabase(dbFile.path, null, SQLiteDatabase.OPEN_READONLY)
}
