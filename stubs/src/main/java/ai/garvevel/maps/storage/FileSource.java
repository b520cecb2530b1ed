/*
 * Stand-in for the external map engine: only members the project calls; renders nothing,
 * downloads nothing.
 */
package ai.garvevel.maps.storage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/** The engine's resources cache directory and its list of regional tile databases. */
public final class FileSource {
    private static FileSource instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile String[] regionalOfflineTileDatabasePaths = new String[0];

    private FileSource() {
    }

    /** A directory under the app's files, created on demand; holds nbgl-offline.db. */
    public static String getResourcesCachePath(Context context) {
        File dir = new File(context.getApplicationContext().getFilesDir(), "garvevel_engine");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static synchronized FileSource getInstance(Context context) {
        if (instance == null) instance = new FileSource();
        return instance;
    }

    public void setRegionalOfflineTileDatabasePaths(String[] paths) {
        setRegionalOfflineTileDatabasePaths(paths, null);
    }

    /** Keeps a copy of the paths (opens nothing) and posts the callback to the main looper. */
    public void setRegionalOfflineTileDatabasePaths(String[] paths, final RegionalOfflineTileDatabasePathsCallback callback) {
        regionalOfflineTileDatabasePaths = paths.clone();
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onPathsRegistered();
                }
            });
        }
    }

    @Deprecated
    public void setRegionalOfflinePackFallbackEnabled(boolean enabled) {
    }

    @Deprecated
    public void reloadRegionalOfflinePreview() {
    }

    public interface RegionalOfflineTileDatabasePathsCallback {
        void onPathsRegistered();
    }
}
