/*
 * Stand-in for the external map engine: only members the project calls; renders nothing,
 * downloads nothing.
 */
package ai.garvevel.maps.location;

/** Look of the location indicator; holds no values. */
public final class LocationComponentOptions {
}
