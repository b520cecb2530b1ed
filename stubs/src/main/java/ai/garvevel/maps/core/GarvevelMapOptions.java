/*
 * Stand-in for the external map engine: only members the project calls; renders nothing,
 * downloads nothing.
 */
package ai.garvevel.maps.core;

import android.content.Context;

/** Map options; holds no values. */
public final class GarvevelMapOptions {
    public static GarvevelMapOptions createFromAttributes(Context context) {
        return new GarvevelMapOptions();
    }
}
