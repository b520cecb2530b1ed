/*
 * Stand-in for the external map engine: only members the project calls; renders nothing,
 * downloads nothing.
 */
package ai.garvevel.maps.core;

import ai.garvevel.maps.Garvevel;
import ai.garvevel.maps.util.DefaultStyle;
import ai.garvevel.maps.util.TileServerOptions;

/** A style set on a map, known by its URI. */
public final class Style {
    private final String uri;

    Style(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    /** URI of the predefined style with this name on the current tile server. */
    public static String getPredefinedStyle(String name) {
        for (DefaultStyle style : TileServerOptions.get(Garvevel.getWellKnownTileServer()).getDefaultStyles()) {
            if (style.getName().equals(name)) return style.getUrl();
        }
        throw new IllegalArgumentException("No predefined style named " + name);
    }

    public static final class Builder {
        private String uri;

        public Builder fromUri(String uri) {
            this.uri = uri;
            return this;
        }

        String getUri() {
            return uri;
        }
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }
}
