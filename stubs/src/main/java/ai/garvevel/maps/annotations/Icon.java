/*
 * Stand-in for the external map engine: only members the project calls; renders nothing,
 * downloads nothing.
 */
package ai.garvevel.maps.annotations;

/** A type only. */
public final class Icon {
    private Icon() {
    }
}
