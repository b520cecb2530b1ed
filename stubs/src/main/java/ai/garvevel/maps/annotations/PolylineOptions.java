/*
 * Stand-in for the external map engine: only members the project calls; renders nothing,
 * downloads nothing.
 */
package ai.garvevel.maps.annotations;

import ai.garvevel.maps.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

/** The points of a new polyline. */
public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();

    public PolylineOptions addAll(List<LatLng> points) {
        this.points.addAll(points);
        return this;
    }
}
