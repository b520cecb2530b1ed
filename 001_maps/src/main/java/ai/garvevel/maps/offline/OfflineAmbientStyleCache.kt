/*
 * Looks up, measures, reads and deletes rows of the engine's offline resource SQLite database,
 * keyed by the url column of its resources table. Each lookup or delete method first resolves the
 * database file under the resources cache path and returns false, 0 or null when the file is
 * absent or the key is blank, so nothing is opened in those cases. Lookups go through one of three
 * inline retry helpers that open the file read-only, run a query lambda and close the database on
 * each attempt, while deletion has its own read-write loop. Errors are logged and turned into a
 * negative result rather than thrown.
 */
package ai.garvevel.maps.offline

import ai.garvevel.maps.storage.FileSource
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteReadOnlyDatabaseException
import java.io.File
import timber.log.Timber

/**
 * Probe for NBGL ambient resource cache (`nbgl-offline.db`).
 *
 * The engine DB is in the global resources cache directory.
 * Probes and reads open the database read-only.
 */
object OfflineAmbientStyleCache {

    private const val TAG = "OfflineMapResources"
    private const val DB_FILE = "nbgl-offline.db"
    /**
     * Attempts per operation. With 25 ms between them, a database that stays read-only costs three
     * opens and 50 ms of sleep before giving up.
     */
    private const val PROBE_RETRIES = 3
    private const val PROBE_RETRY_DELAY_MS = 25L

    /**
     * Built fresh on each call from the application context, so callers may pass any Context and
     * nothing is kept between calls.
     */
    fun ambientDatabaseFile(context: Context): File =
        File(FileSource.getResourcesCachePath(context.applicationContext), DB_FILE)

    /**
     * Same check as isResourceCached, with the style URI used directly as the url key.
     */
    fun isStyleUriCached(context: Context, styleUri: String): Boolean =
        isResourceCached(context, styleUri)

    fun isResourceCached(context: Context, cacheKey: String): Boolean {
        val dbFile = ambientDatabaseFile(context)
        // Skips opening when the path is missing or is not a regular file, and for blank keys.
        if (!dbFile.isFile || cacheKey.isBlank()) {
            return false
        }
        // A row counts as cached only if its data blob is non-empty. moveToFirst is true exactly
        // when such a row exists, and use closes the cursor before the result leaves the helper.
        return probeWithRetry(dbFile, cacheKey) { db ->
            db.rawQuery(
                "SELECT 1 FROM resources WHERE url = ? AND length(data) > 0 LIMIT 1",
                arrayOf(cacheKey),
            ).use { cursor ->
                cursor.moveToFirst()
            }
        }
    }

    /**
     * Deletes one ambient resource row. Returns true when a row was removed.
     */
    fun removeCachedResource(context: Context, cacheKey: String): Boolean {
        val dbFile = ambientDatabaseFile(context)
        if (!dbFile.isFile || cacheKey.isBlank()) {
            return false
        }
        // Each attempt opens its own read-write connection. The return inside use leaves the whole
        // method after closing the database, so later attempts run only after a read-only error.
        repeat(PROBE_RETRIES) { attempt ->
            try {
                SQLiteDatabase.openDatabase(
                    dbFile.path,
                    null,
                    SQLiteDatabase.OPEN_READWRITE,
                ).use { db ->
                    val deleted = db.delete(
                        "resources",
                        "url = ?",
                        arrayOf(cacheKey),
                    )
                    // deleted is the row count, so duplicate urls are all removed and still report
                    // true. Unlike the lookups, rows with empty data also match.
                    if (deleted > 0) {
                        Timber.tag(TAG).d("ambient cache removed key=%s", cacheKey)
                    }
                    return deleted > 0
                }
            } catch (error: SQLiteReadOnlyDatabaseException) {
                // The first two read-only failures sleep and retry, and the third logs and returns
                // false.
                if (attempt < PROBE_RETRIES - 1) {
                    Thread.sleep(PROBE_RETRY_DELAY_MS)
                } else {
                    Timber.tag(TAG).w(error, "ambient cache remove failed key=%s", cacheKey)
                    return false
                }
            } catch (error: Throwable) {
                // Any other error ends the method at once with no retry.
                Timber.tag(TAG).w(error, "ambient cache remove failed key=%s", cacheKey)
                return false
            }
        }
        // Needed by the compiler after repeat, since every branch above returns on the last
        // attempt.
        return false
    }

    /**
     * Byte length of stored resource payload, or 0 when missing / unreadable.
     */
    fun resourceByteLength(context: Context, cacheKey: String): Long {
        val dbFile = ambientDatabaseFile(context)
        if (!dbFile.isFile || cacheKey.isBlank()) {
            return 0L
        }
        // A null from the helper becomes 0, so a missing row and an unreadable database look the
        // same to callers.
        return readLengthWithRetry(dbFile, cacheKey) { db ->
            db.rawQuery(
                "SELECT length(data) FROM resources WHERE url = ? AND length(data) > 0 LIMIT 1",
                arrayOf(cacheKey),
            ).use { cursor ->
                if (!cursor.moveToFirst()) {
                    0L
                } else {
                    // Clamped so a negative length never escapes. The query already excludes
                    // zero-length rows.
                    cursor.getLong(0).coerceAtLeast(0L)
                }
            }
        } ?: 0L
    }

    /**
     * Raw cached bytes for one resource, or null when missing / unreadable.
     */
    fun readCachedResourceData(context: Context, cacheKey: String): ByteArray? {
        val dbFile = ambientDatabaseFile(context)
        if (!dbFile.isFile || cacheKey.isBlank()) {
            return null
        }
        // Returns the decompressed payload when the compressed column is nonzero.
        return readWithRetry(dbFile, cacheKey) { db ->
            db.rawQuery(
                "SELECT data, compressed FROM resources WHERE url = ? AND length(data) > 0 LIMIT 1",
                arrayOf(cacheKey),
            ).use { cursor ->
                if (!cursor.moveToFirst()) {
                    null
                } else {
                    // A null blob leaves use with null and still closes the cursor.
                    val blob = cursor.getBlob(0) ?: return@use null
                    val compressed = cursor.getInt(1) != 0
                    OfflineEngineCompression.decompressIfNeeded(blob, compressed)
                }
            }
        }
    }

    /**
     * Inline, so the return inside use exits this function directly from within repeat.
     */
    private inline fun probeWithRetry(
        dbFile: File,
        cacheKey: String,
        block: (SQLiteDatabase) -> Boolean,
    ): Boolean {
        var lastError: Throwable? = null
        repeat(PROBE_RETRIES) { attempt ->
            try {
                openReadOnly(dbFile).use { db ->
                    return block(db)
                }
            } catch (error: SQLiteReadOnlyDatabaseException) {
                lastError = error
                if (attempt < PROBE_RETRIES - 1) {
                    Thread.sleep(PROBE_RETRY_DELAY_MS)
                }
            } catch (error: Throwable) {
                // return@repeat only ends this iteration, so other errors move straight to the
                // next attempt with no sleep.
                lastError = error
                return@repeat
            }
        }
        // Reached only when every attempt failed. lastError holds the most recent exception.
        Timber.tag(TAG).w(lastError, "ambient cache probe failed uri=%s", cacheKey)
        return false
    }

    /**
     * Same loop as probeWithRetry, but returns null after all attempts fail, which
     * resourceByteLength maps to 0.
     */
    private inline fun readLengthWithRetry(
        dbFile: File,
        cacheKey: String,
        block: (SQLiteDatabase) -> Long,
    ): Long? {
        var lastError: Throwable? = null
        repeat(PROBE_RETRIES) { attempt ->
            try {
                openReadOnly(dbFile).use { db ->
                    return block(db)
                }
            } catch (error: SQLiteReadOnlyDatabaseException) {
                lastError = error
                if (attempt < PROBE_RETRIES - 1) {
                    Thread.sleep(PROBE_RETRY_DELAY_MS)
                }
            } catch (error: Throwable) {
                lastError = error
                return@repeat
            }
        }
        Timber.tag(TAG).w(lastError, "ambient cache length probe failed uri=%s", cacheKey)
        return null
    }

    /**
     * Same loop for byte payloads. A null from the block itself, meaning no row, is returned at
     * once without a retry or a log entry.
     */
    private inline fun readWithRetry(
        dbFile: File,
        cacheKey: String,
        block: (SQLiteDatabase) -> ByteArray?,
    ): ByteArray? {
        var lastError: Throwable? = null
        repeat(PROBE_RETRIES) { attempt ->
            try {
                openReadOnly(dbFile).use { db ->
                    return block(db)
                }
            } catch (error: SQLiteReadOnlyDatabaseException) {
                lastError = error
                if (attempt < PROBE_RETRIES - 1) {
                    Thread.sleep(PROBE_RETRY_DELAY_MS)
                }
            } catch (error: Throwable) {
                lastError = error
                return@repeat
            }
        }
        Timber.tag(TAG).w(lastError, "ambient cache read failed uri=%s", cacheKey)
        return null
    }

    /**
     * Opened with no cursor factory. Callers close it through use.
     */
    private fun openReadOnly(dbFile: File): SQLiteDatabase =
        SQLiteDatabase.openDatabase(
            dbFile.path,
            null,
            SQLiteDatabase.OPEN_READONLY,
        )
}
