/*
 * Stand-in for the external map engine: only members the project calls; renders nothing,
 * downloads nothing.
 */
package ai.garvevel.maps.offline;

import ai.garvevel.maps.storage.FileSource;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/** Writes resources into the engine cache DB nbgl-offline.db (table resources). */
public final class OfflineManager {
    private static OfflineManager instance;

    private final Context context;

    private OfflineManager(Context context) {
        this.context = context;
    }

    /** One per application (under Robolectric each test has its own application and files). */
    public static synchronized OfflineManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) instance = new OfflineManager(app);
        return instance;
    }

    /** Stores the raw data under url at once (open, write, close), uncompressed. */
    public void putResourceWithUrl(String url, byte[] data, long modified, long expires, String etag,
                                   boolean mustRevalidate) {
        File dbFile = new File(FileSource.getResourcesCachePath(context), "nbgl-offline.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS resources ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT NOT NULL UNIQUE, kind INTEGER NOT NULL DEFAULT 0, "
                    + "expires INTEGER, modified INTEGER, etag TEXT, data BLOB, compressed INTEGER NOT NULL DEFAULT 0, "
                    + "accessed INTEGER NOT NULL DEFAULT 0, must_revalidate INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("INSERT OR REPLACE INTO resources "
                    + "(url, kind, expires, modified, etag, data, compressed, accessed, must_revalidate) "
                    + "VALUES (?, 0, ?, ?, ?, ?, 0, ?, ?)",
                    new Object[] {url, expires, modified, etag, data, System.currentTimeMillis() / 1000L,
                        mustRevalidate ? 1 : 0});
        } finally {
            db.close();
        }
    }
}
