/*
 * Stand-in for the external map engine: only members the project calls; renders nothing,
 * downloads nothing.
 */
package ai.garvevel.maps.annotations;

import ai.garvevel.maps.geometry.LatLng;

/** A marker added to a map; drawn nowhere. */
public final class Marker {
    private String title;
    private String snippet;
    private Icon icon;
    private LatLng position;

    public Marker(MarkerOptions options) {
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
        this.position = options.position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }
}
