/*
 * Stand-in for the external map engine: only members the project calls; renders nothing,
 * downloads nothing.
 */
package ai.garvevel.maps.geometry;

public final class LatLng {
    private final double latitude;
    private final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
