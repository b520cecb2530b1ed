/*
 * Answers three questions about the offline resource cache database in the resources cache
 * directory: whether a key has a non-empty stored blob, what that blob decompresses to, and
 * removal of the key's rows. Every public call first resolves the database file, and returns false
 * or null when the file is absent or the key is blank. Reads open a fresh read-only handle on each
 * attempt through the two retry helpers. Removal opens a read-write handle in its own loop. Each
 * handle is closed by use before the next attempt, and blobs flagged as compressed go through
 * EngineCompression before being returned.
 */
package ai.garvevel.maps.regionaloffline.ambient.cache

import ai.garvevel.maps.storage.FileSource
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteReadOnlyDatabaseException
import java.io.File
import timber.log.Timber

/**
 * Lookups in the ambient offline resource cache database (nbgl-offline.db).
 *
 * Reads use a read-only handle; each operation is attempted up to [PROBE_RETRIES] times,
 * pausing briefly when the database reports it is read-only.
 *
 * Stored blobs are decompressed before being returned.
 */
object AmbientStyleCache {
    private const val TAG = "OfflineMapResources"
    private const val DB_FILE = "nbgl-offline.db"
    /**
     * Three attempts, pausing 25 ms only after a read-only exception on the first two, means at
     * most 50 ms of sleeping per call.
     */
    private const val PROBE_RETRIES = 3
    private const val PROBE_RETRY_DELAY_MS = 25L

    fun ambientDatabaseFile(context: Context): File =
        File(FileSource.getResourcesCachePath(context.applicationContext), DB_FILE)

    fun isStyleUriCached(context: Context, styleUri: String): Boolean =
        isResourceCached(context, styleUri)

    fun isResourceCached(context: Context, cacheKey: String): Boolean {
        val dbFile = ambientDatabaseFile(context)
        // The file check comes first, so no open is attempted when the database file is missing.
        if (!dbFile.isFile || cacheKey.isBlank()) return false
        // False covers both a missing or empty row and three failed attempts; the failures are
        // logged but not reported to the caller.
        return probeWithRetry(dbFile, cacheKey) { db ->
            db.rawQuery(
                "SELECT 1 FROM resources WHERE url = ? AND length(data) > 0 LIMIT 1",
                arrayOf(cacheKey),
            ).use { cursor -> cursor.moveToFirst() }
        }
    }

    fun removeCachedResource(context: Context, cacheKey: String): Boolean {
        val dbFile = ambientDatabaseFile(context)
        if (!dbFile.isFile || cacheKey.isBlank()) return false
        // Unlike the read helpers, an error other than a read-only exception, or a read-only
        // exception on the last attempt, ends the loop at once with false.
        repeat(PROBE_RETRIES) { attempt ->
            runCatching {
                // The delete removes every row whose url matches, whatever its data length, and
                // the result is true only if at least one row went away.
                SQLiteDatabase.openDatabase(dbFile.path, null, SQLiteDatabase.OPEN_READWRITE)
                    .use { db ->
                        db.delete(
                            "resources",
                            "url = ?",
                            arrayOf(cacheKey),
                        ) > 0
                    }
            }.onSuccess { removed ->
                if (removed) {
                    Timber.tag(TAG).d("ambient cache removed key=%s", cacheKey)
                }
                return removed
            }.onFailure { error ->
                if (error is SQLiteReadOnlyDatabaseException && attempt < PROBE_RETRIES - 1) {
                    Thread.sleep(PROBE_RETRY_DELAY_MS)
                } else {
                    Timber.tag(TAG).w(error, "ambient cache remove failed key=%s", cacheKey)
                    return false
                }
            }
        }
        return false
    }

    fun readCachedResourceData(context: Context, cacheKey: String): ByteArray? {
        val dbFile = ambientDatabaseFile(context)
        if (!dbFile.isFile || cacheKey.isBlank()) return null

        // Null means either no non-empty row or that all attempts failed.
        return readWithRetry(dbFile, cacheKey) { db ->
            db.rawQuery(
                "SELECT data, compressed FROM resources WHERE url = ? AND length(data) > 0 LIMIT 1",
                arrayOf(cacheKey),
            ).use { cursor ->
                if (!cursor.moveToFirst()) return@use null
                val data = cursor.getBlob(0) ?: return@use null
                val compressed = cursor.getInt(1) != 0
                // If decompression fails, the raw stored bytes are returned rather than null.
                EngineCompression.decompressIfNeeded(data, compressed)
            }
        }
    }

    /** Runs [block] on a read-only handle; after all attempts fail, logs the last error. */
    private inline fun probeWithRetry(
        dbFile: File,
        cacheKey: String,
        block: (SQLiteDatabase) -> Boolean,
    ): Boolean {
        var lastError: Throwable? = null
        // Errors other than a read-only exception are retried too, just without the pause, so two
        // failures of another kind followed by a success still return the success.
        repeat(PROBE_RETRIES) { attempt ->
            runCatching {
                openReadOnly(dbFile).use { db -> block(db) }
            }.onSuccess { return it }
                .onFailure { error ->
                    lastError = error
                    if (error is SQLiteReadOnlyDatabaseException && attempt < PROBE_RETRIES - 1) {
                        Thread.sleep(PROBE_RETRY_DELAY_MS)
                    }
                }
        }
        Timber.tag(TAG).w(lastError, "ambient cache probe failed uri=%s", cacheKey)
        return false
    }

    /** Runs [block] on a read-only handle; after all attempts fail, logs the last error. */
    private inline fun readWithRetry(
        dbFile: File,
        cacheKey: String,
        block: (SQLiteDatabase) -> ByteArray?,
    ): ByteArray? {
        var lastError: Throwable? = null
        repeat(PROBE_RETRIES) { attempt ->
            runCatching {
                openReadOnly(dbFile).use { db -> block(db) }
            }.onSuccess { return it }
                .onFailure { error ->
                    lastError = error
                    if (error is SQLiteReadOnlyDatabaseException && attempt < PROBE_RETRIES - 1) {
                        Thread.sleep(PROBE_RETRY_DELAY_MS)
                    }
                }
        }
        Timber.tag(TAG).w(lastError, "ambient cache read failed uri=%s", cacheKey)
        return null
    }

    /**
     * Reads use a READONLY handle only.
     */
    private fun openReadOnly(dbFile: File): SQLiteDatabase {
        return SQLiteDatabase.openDatabase(dbFile.path, null, SQLiteDatabase.OPEN_READONLY)
    }
}
