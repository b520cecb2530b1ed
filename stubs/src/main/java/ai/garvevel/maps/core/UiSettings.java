/*
 * Stand-in for the external map engine: only members the project calls; renders nothing,
 * downloads nothing.
 */
package ai.garvevel.maps.core;

import android.graphics.drawable.Drawable;
import android.view.Gravity;

/** Map UI flags; the get/set pairs keep their values, the set-only members do nothing. */
public final class UiSettings {
    private boolean compassEnabled = true;
    private int compassGravity = Gravity.TOP | Gravity.END;
    private boolean compassFadeFacingNorth = true;
    private boolean logoEnabled = true;
    private int logoGravity = Gravity.BOTTOM | Gravity.START;
    private boolean rotateGesturesEnabled = true;
    private boolean tiltGesturesEnabled = true;
    private boolean zoomGesturesEnabled = true;
    private boolean horizontalScrollGesturesEnabled = true;
    private boolean scrollGesturesEnabled = true;
    private boolean doubleTapGesturesEnabled = true;
    private boolean quickZoomGesturesEnabled = true;

    UiSettings() {
    }

    public void setAttributionMargins(int left, int top, int right, int bottom) {
    }

    public void setAttributionTintColor(int tintColor) {
    }

    public void setAttributionGravity(int gravity) {
    }

    public void setAttributionEnabled(boolean enabled) {
    }

    public void setCompassMargins(int left, int top, int right, int bottom) {
    }

    public void setCompassImage(Drawable compass) {
    }

    public boolean isCompassEnabled() {
        return compassEnabled;
    }

    public void setCompassEnabled(boolean compassEnabled) {
        this.compassEnabled = compassEnabled;
    }

    public int getCompassGravity() {
        return compassGravity;
    }

    public void setCompassGravity(int compassGravity) {
        this.compassGravity = compassGravity;
    }

    public boolean isCompassFadeFacingNorth() {
        return compassFadeFacingNorth;
    }

    public void setCompassFadeFacingNorth(boolean compassFadeFacingNorth) {
        this.compassFadeFacingNorth = compassFadeFacingNorth;
    }

    public void setLogoMargins(int left, int top, int right, int bottom) {
    }

    public void setLogoResourceId(int resourceId) {
    }

    public boolean isLogoEnabled() {
        return logoEnabled;
    }

    public void setLogoEnabled(boolean logoEnabled) {
        this.logoEnabled = logoEnabled;
    }

    public int getLogoGravity() {
        return logoGravity;
    }

    public void setLogoGravity(int logoGravity) {
        this.logoGravity = logoGravity;
    }

    public boolean isRotateGesturesEnabled() {
        return rotateGesturesEnabled;
    }

    public void setRotateGesturesEnabled(boolean rotateGesturesEnabled) {
        this.rotateGesturesEnabled = rotateGesturesEnabled;
    }

    public boolean isTiltGesturesEnabled() {
        return tiltGesturesEnabled;
    }

    public void setTiltGesturesEnabled(boolean tiltGesturesEnabled) {
        this.tiltGesturesEnabled = tiltGesturesEnabled;
    }

    public boolean isZoomGesturesEnabled() {
        return zoomGesturesEnabled;
    }

    public void setZoomGesturesEnabled(boolean zoomGesturesEnabled) {
        this.zoomGesturesEnabled = zoomGesturesEnabled;
    }

    public boolean isHorizontalScrollGesturesEnabled() {
        return horizontalScrollGesturesEnabled;
    }

    public void setHorizontalScrollGesturesEnabled(boolean horizontalScrollGesturesEnabled) {
        this.horizontalScrollGesturesEnabled = horizontalScrollGesturesEnabled;
    }

    public boolean isScrollGesturesEnabled() {
        return scrollGesturesEnabled;
    }

    public void setScrollGesturesEnabled(boolean scrollGesturesEnabled) {
        this.scrollGesturesEnabled = scrollGesturesEnabled;
    }

    public boolean isDoubleTapGesturesEnabled() {
        return doubleTapGesturesEnabled;
    }

    public void setDoubleTapGesturesEnabled(boolean doubleTapGesturesEnabled) {
        this.doubleTapGesturesEnabled = doubleTapGesturesEnabled;
    }

    public boolean isQuickZoomGesturesEnabled() {
        return quickZoomGesturesEnabled;
    }

    public void setQuickZoomGesturesEnabled(boolean quickZoomGesturesEnabled) {
        this.quickZoomGesturesEnabled = quickZoomGesturesEnabled;
    }
}
