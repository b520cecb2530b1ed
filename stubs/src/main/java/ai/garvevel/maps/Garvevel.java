/*
 * Stand-in for the external map engine: only members the project calls; renders nothing,
 * downloads nothing.
 */
package ai.garvevel.maps;

import ai.garvevel.maps.style.NGLWellKnownTileServer;
import ai.garvevel.maps.util.TileServerOptions;

import android.content.Context;

/** Engine entry point: application context, current tile server and access key. */
public final class Garvevel {
    private static volatile Garvevel instance;
    private static volatile Context applicationContext;
    private static volatile NGLWellKnownTileServer tileServer;

    private Garvevel() {
    }

    public static boolean hasInstance() {
        return instance != null;
    }

    public static synchronized Garvevel getInstance(Context context, String accessKey) {
        if (instance == null) {
            applicationContext = context.getApplicationContext();
            instance = new Garvevel();
        }
        return instance;
    }

    /** Set by setTileServer, else the system property garvevel.engine.tileServer, else NGLTomTom. */
    public static NGLWellKnownTileServer getWellKnownTileServer() {
        NGLWellKnownTileServer current = tileServer;
        if (current != null) return current;
        return NGLWellKnownTileServer.valueOf(
                System.getProperty("garvevel.engine.tileServer", NGLWellKnownTileServer.NGLTomTom.name()));
    }

    public static void setTileServer(NGLWellKnownTileServer server) {
        tileServer = server;
    }

    public static TileServerOptions getTileServerOptions() {
        return TileServerOptions.get(getWellKnownTileServer());
    }

    /** The system property garvevel.engine.accessKey, or null. */
    public static String getAccessKey() {
        return System.getProperty("garvevel.engine.accessKey");
    }

    public static Context getApplicationContext() {
        Context context = applicationContext;
        if (context == null) throw new IllegalStateException("Garvevel.getInstance has not run");
        return context;
    }
}
