/*
 * Answers cache-hit checks and reads cached bytes from the ambient SQLite database, opened
 * read-only, with no remote access. A session wraps one connection: get it through open or use,
 * look up keys against the resources table's url column, then close it, which closes the database.
 */
package ai.garvevel.maps.regionaloffline.ambient.cache

import android.content.Context
import android.database.sqlite.SQLiteDatabase

/** 缓存命中判定：仅检查 resources 表中已有缓存行，禁止访问远程。 */
class AmbientDbReadSession private constructor(private val db: SQLiteDatabase) : AutoCloseable {

    fun isResourceCached(cacheKey: String): Boolean {
        // Blank keys count as a miss without a query; rows whose data is empty or NULL are also
        // misses.
        if (cacheKey.isBlank()) return false
        db.rawQuery(
            "SELECT 1 FROM resources WHERE url = ? AND length(data) > 0 LIMIT 1",
            arrayOf(cacheKey),
        ).use { cursor ->
            return cursor.moveToFirst()
        }
    }

    /** 仅在已缓存且非空时返回（按需解压后的）字节；否则返回 null（严禁访问远程）。 */
    fun readCachedResourceData(cacheKey: String): ByteArray? {
        if (cacheKey.isBlank()) return null
        db.rawQuery(
            "SELECT data, compressed FROM resources WHERE url = ? AND length(data) > 0 LIMIT 1",
            arrayOf(cacheKey),
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            val blob = cursor.getBlob(0) ?: return null
            // Any nonzero flag means the blob is compressed.
            val compressed = cursor.getInt(1) != 0
            return EngineCompression.decompressIfNeeded(blob, compressed)
        }
    }

    /**
     * An empty collection gives true, and the lookups stop at the first miss.
     */
    fun allResourcesCached(cacheKeys: Collection<String>): Boolean =
        cacheKeys.all { isResourceCached(it) }

    override fun close() {
        db.close()
    }

    companion object {
        fun open(context: Context): AmbientDbReadSession? {
            val dbFile = AmbientStyleCache.ambientDatabaseFile(context.applicationContext)
            // A missing file and a failed open both give null.
            if (!dbFile.isFile) return null
            return runCatching {
                AmbientDbReadSession(
                    SQLiteDatabase.openDatabase(dbFile.path, null, SQLiteDatabase.OPEN_READONLY),
                )
            }.getOrNull()
        }

        /**
         * Null means no session could be opened, which looks the same as a block that returns
         * null.
         */
        inline fun <T> use(context: Context, block: (AmbientDbReadSession) -> T): T? {
            val session = open(context) ?: return null
            return session.use(block)
        }
    }
}
