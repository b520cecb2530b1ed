/*
 * Stand-in for the external map engine: only members the project calls; renders nothing,
 * downloads nothing.
 */
package ai.garvevel.maps.geometry;

/** A type only. */
public final class LatLngBounds {
    private LatLngBounds() {
    }
}
