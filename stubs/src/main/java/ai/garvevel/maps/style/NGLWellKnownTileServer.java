/*
 * Stand-in for the external map engine: only members the project calls; renders nothing,
 * downloads nothing.
 */
package ai.garvevel.maps.style;

/** The tile servers the engine knows. */
public enum NGLWellKnownTileServer {
    NGLTomTom,
    NGLMapTiler
}
