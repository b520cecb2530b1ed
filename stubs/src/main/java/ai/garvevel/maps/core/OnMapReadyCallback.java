/*
 * Stand-in for the external map engine: only members the project calls; renders nothing,
 * downloads nothing.
 */
package ai.garvevel.maps.core;

public interface OnMapReadyCallback {
    void onMapReady(GarvevelMap garvevelMap);
}
