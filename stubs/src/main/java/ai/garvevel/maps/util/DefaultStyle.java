/*
 * Stand-in for the external map engine: only members the project calls; renders nothing,
 * downloads nothing.
 */
package ai.garvevel.maps.util;

/** A predefined style of a tile server: its name and its URI. */
public final class DefaultStyle {
    private final String name;
    private final String url;

    DefaultStyle(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
