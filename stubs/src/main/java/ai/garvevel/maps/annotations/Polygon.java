/*
 * Stand-in for the external map engine: only members the project calls; renders nothing,
 * downloads nothing.
 */
package ai.garvevel.maps.annotations;

import ai.garvevel.maps.geometry.LatLng;

import java.util.List;

/** A polygon added to a map, known by its points; drawn nowhere. */
public final class Polygon {
    private List<LatLng> points;

    public Polygon(PolygonOptions options) {
        this.points = options.points;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public void setPoints(List<LatLng> points) {
        this.points = points;
    }
}
