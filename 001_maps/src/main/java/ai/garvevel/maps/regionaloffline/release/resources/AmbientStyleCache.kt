/*
 * Checks whether a key has non-empty data in the ambient cache database, reads that data back, and
 * deletes a key's rows. Each public method first builds the database path from the context, and
 * returns false or null without opening anything when the file is absent or the key is blank. The
 * two read paths go through probeWithRetry or readWithRetry, which open the database read-only for
 * each attempt. Removal opens it read-write in its own loop. Compressed payloads are passed to
 * EngineCompression before they are returned.
 */
package ai.garvevel.maps.regionaloffline.release.resources

import ai.garvevel.maps.storage.FileSource
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteReadOnlyDatabaseException
import java.io.File
import timber.log.Timber

/**
 * Reads/deletes entries in `nbgl-offline.db`, the ambient resource cache.
 * Failed accesses are retried, pausing briefly after `SQLITE_READONLY` failures.
 */
internal object AmbientStyleCache {

    private const val TAG = "OfflineMapResources"
    private const val DB_FILE = "nbgl-offline.db"
    /**
     * Total attempts, not extra retries. With 3, only attempts 0 and 1 can be followed by a 25 ms
     * pause, so one call sleeps for at most 50 ms.
     */
    private const val PROBE_RETRIES = 3
    private const val PROBE_RETRY_DELAY_MS = 25L

    /**
     * Uses the application context, so any Context passed in gives the same path.
     */
    fun ambientDatabaseFile(context: Context): File {
        return File(FileSource.getResourcesCachePath(context.applicationContext), DB_FILE)
    }

    /**
     * Same lookup as isResourceCached, with the style URI used directly as the key.
     */
    fun isStyleUriCached(context: Context, styleUri: String): Boolean {
        return isResourceCached(context, styleUri)
    }

    fun isResourceCached(context: Context, cacheKey: String): Boolean {
        val dbFile = ambientDatabaseFile(context)
        if (!dbFile.isFile || cacheKey.isBlank()) return false
        // Only rows whose data is non-empty count. A row with an empty or NULL blob reports not
        // cached.
        return probeWithRetry(dbFile, cacheKey) { db ->
            db.rawQuery(
                "SELECT 1 FROM resources WHERE url = ? AND length(data) > 0 LIMIT 1",
                arrayOf(cacheKey)
            ).use { cursor -> cursor.moveToFirst() }
        }
    }

    /**
     * Removes the ambient-cache resource rows stored under [cacheKey].
     * Only touches the ambient cache database, never regional tile DBs.
     */
    fun removeCachedResource(context: Context, cacheKey: String): Boolean {
        val dbFile = ambientDatabaseFile(context)
        if (!dbFile.isFile || cacheKey.isBlank()) return false
        var lastError: Throwable? = null
        repeat(PROBE_RETRIES) { attempt ->
            val result = runCatching {
                // Deletes every row with this url whatever its data length, unlike the reads. The
                // result is true only when at least one row was removed.
                SQLiteDatabase.openDatabase(dbFile.path, null, SQLiteDatabase.OPEN_READWRITE)
                    .use { db ->
                        db.delete("resources", "url = ?", arrayOf(cacheKey)) > 0
                    }
            }
            if (result.isSuccess) {
                val removed = result.getOrThrow()
                if (removed) {
                    Timber.tag(TAG).d("ambient cache removed key=%s", cacheKey)
                }
                // A successful delete of zero rows returns false at once, with no retry.
                return removed
            }
            lastError = result.exceptionOrNull()
            // Only the read-only error is retried here. Any other exception, or a read-only error
            // on the last attempt, is logged and returns false immediately.
            if (lastError is SQLiteReadOnlyDatabaseException && attempt < PROBE_RETRIES - 1) {
                Thread.sleep(PROBE_RETRY_DELAY_MS)
                return@repeat
            }
            Timber.tag(TAG).w(lastError, "ambient cache remove failed key=%s", cacheKey)
            return false
        }
        return false
    }

    fun readCachedResourceData(context: Context, cacheKey: String): ByteArray? {
        val dbFile = ambientDatabaseFile(context)
        if (!dbFile.isFile || cacheKey.isBlank()) return null
        return readWithRetry(dbFile, cacheKey) { db ->
            db.rawQuery(
                "SELECT data, compressed FROM resources WHERE url = ? AND length(data) > 0 LIMIT 1",
                arrayOf(cacheKey)
            ).use { cursor ->
                if (!cursor.moveToFirst()) return@use null
                // A NULL blob yields null rather than an empty array.
                val raw = cursor.getBlob(0) ?: return@use null
                // Any non-zero flag is treated as compressed.
                val compressed = cursor.getInt(1) != 0
                // If decompression gives null, the stored bytes are returned unchanged.
                EngineCompression.decompressIfNeeded(raw, compressed)
            }
        }
    }

    private fun probeWithRetry(
        dbFile: File,
        cacheKey: String,
        block: (SQLiteDatabase) -> Boolean
    ): Boolean {
        var lastError: Throwable? = null
        // Unlike removeCachedResource, every exception type is retried. The pause applies only to
        // read-only errors, so other failures are retried back to back.
        repeat(PROBE_RETRIES) { attempt ->
            val result = runCatching {
                openReadOnly(dbFile).use { db -> block(db) }
            }
            // The first result that does not throw ends the loop, so a false from the query is
            // final.
            if (result.isSuccess) return result.getOrThrow()
            lastError = result.exceptionOrNull()
            if (lastError is SQLiteReadOnlyDatabaseException && attempt < PROBE_RETRIES - 1) {
                Thread.sleep(PROBE_RETRY_DELAY_MS)
            }
        }
        // Reached only after all attempts threw. Logs the last error and reports not cached.
        Timber.tag(TAG).w(lastError, "ambient cache probe failed uri=%s", cacheKey)
        return false
    }

    private fun readWithRetry(
        dbFile: File,
        cacheKey: String,
        block: (SQLiteDatabase) -> ByteArray?
    ): ByteArray? {
        var lastError: Throwable? = null
        repeat(PROBE_RETRIES) { attempt ->
            val result = runCatching {
                openReadOnly(dbFile).use { db -> block(db) }
            }
            // A null from the block (no matching row) counts as success and is returned without
            // retrying.
            if (result.isSuccess) return result.getOrThrow()
            lastError = result.exceptionOrNull()
            if (lastError is SQLiteReadOnlyDatabaseException && attempt < PROBE_RETRIES - 1) {
                Thread.sleep(PROBE_RETRY_DELAY_MS)
            }
        }
        Timber.tag(TAG).w(lastError, "ambient cache read failed uri=%s", cacheKey)
        return null
    }

    /**
     * Each attempt opens a new handle, which the callers' use blocks close.
     */
    private fun openReadOnly(dbFile: File): SQLiteDatabase =
        SQLiteDatabase.openDatabase(dbFile.path, null, SQLiteDatabase.OPEN_READONLY)
}
