/*
 * Stand-in for the external map engine: only members the project calls; renders nothing,
 * downloads nothing.
 */
package ai.garvevel.maps.util;

import ai.garvevel.maps.style.NGLWellKnownTileServer;

/** Per tile server: URI scheme alias, download base URL and the two predefined styles. */
public final class TileServerOptions {
    private static final TileServerOptions TOMTOM = new TileServerOptions("tomtom");
    private static final TileServerOptions MAPTILER = new TileServerOptions("maptiler");

    private final String uriSchemeAlias;
    private final DefaultStyle[] defaultStyles;

    private TileServerOptions(String uriSchemeAlias) {
        this.uriSchemeAlias = uriSchemeAlias;
        this.defaultStyles = new DefaultStyle[] {
            new DefaultStyle("Bright", uriSchemeAlias + "://styles/bright"),
            new DefaultStyle("Dark", uriSchemeAlias + "://styles/dark"),
        };
    }

    public static TileServerOptions get(NGLWellKnownTileServer server) {
        return server == NGLWellKnownTileServer.NGLMapTiler ? MAPTILER : TOMTOM;
    }

    /** The system property garvevel.engine.baseUrl, or null. */
    public String getBaseURL() {
        return System.getProperty("garvevel.engine.baseUrl");
    }

    public String getUriSchemeAlias() {
        return uriSchemeAlias;
    }

    public DefaultStyle[] getDefaultStyles() {
        return defaultStyles.clone();
    }
}
