/*
 * Stand-in for the external map engine: only members the project calls; renders nothing,
 * downloads nothing.
 */
package ai.garvevel.maps.location.engine;

/** Location update request; holds no values. */
public final class LocationEngineRequest {
}
