/*
 * Stand-in for the external map engine: only members the project calls; renders nothing,
 * downloads nothing.
 */
package ai.garvevel.maps.location;

import ai.garvevel.maps.core.Style;
import ai.garvevel.maps.location.engine.LocationEngineRequest;

import android.content.Context;

/** Options for activating the location component; keeps nothing. */
public final class LocationComponentActivationOptions {
    private LocationComponentActivationOptions() {
    }

    public static Builder builder(Context context, Style style) {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {
        }

        public Builder locationEngineRequest(LocationEngineRequest request) {
            return this;
        }

        public Builder locationComponentOptions(LocationComponentOptions options) {
            return this;
        }

        public LocationComponentActivationOptions build() {
            return new LocationComponentActivationOptions();
        }
    }
}
