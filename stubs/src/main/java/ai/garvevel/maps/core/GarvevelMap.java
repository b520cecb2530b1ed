/*
 * Stand-in for the external map engine: only members the project calls; renders nothing,
 * downloads nothing. Beside them, a few stand-in-only members (click, longClick, clickInfoWindow,
 * selectMarker, moveCameraByGesture, and the marker/polyline/polygon lists) let tests and the
 * example act as the user and see what the map received.
 */
package ai.garvevel.maps.core;

import ai.garvevel.maps.annotations.Marker;
import ai.garvevel.maps.annotations.MarkerOptions;
import ai.garvevel.maps.annotations.Polygon;
import ai.garvevel.maps.annotations.PolygonOptions;
import ai.garvevel.maps.annotations.Polyline;
import ai.garvevel.maps.annotations.PolylineOptions;
import ai.garvevel.maps.camera.CameraPosition;
import ai.garvevel.maps.geometry.LatLng;
import ai.garvevel.maps.location.LocationComponent;
import ai.garvevel.maps.regionaloffline.release_v2.preview.RegionalOfflineMapStyleCoordinator;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of one MapView. A style "loads" on the next main-looper turn: its callbacks fire, then
 * the view's style, render and idle listeners. Camera and click listeners fire only through the
 * stand-in members at the end, which act as the user would.
 */
public final class GarvevelMap {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final LocationComponent locationComponent = new LocationComponent();
    private final List<Style.OnStyleLoaded> pendingStyleCallbacks = new ArrayList<>();
    private Style style;
    private CameraPosition cameraPosition = new CameraPosition.Builder().build();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<OnCameraMoveCanceledListener> cameraMoveCanceledListeners = new ArrayList<>();
    private final List<OnCameraMoveStartedListener> cameraMoveStartedListeners = new ArrayList<>();
    private final List<OnCameraMoveListener> cameraMoveListeners = new ArrayList<>();
    private final List<OnCameraIdleListener> cameraIdleListeners = new ArrayList<>();
    private final List<OnMapClickListener> mapClickListeners = new ArrayList<>();
    private final List<OnMapLongClickListener> mapLongClickListeners = new ArrayList<>();
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnPolylineClickListener polylineClickListener;
    private OnPolygonClickListener polygonClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    GarvevelMap(MapView mapView) {
        this.mapView = mapView;
    }

    public void setStyle(String uri) {
        setStyle(uri, null);
    }

    /** Map type of the Compose extension: 3 (night) sets the Dark style, others Bright. */
    public void setStyle(int mapType) {
        setStyle(Style.getPredefinedStyle(mapType == 3 ? "Dark" : "Bright"));
    }

    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        setStyle(builder.getUri(), callback);
    }

    public void setStyle(String uri, final Style.OnStyleLoaded callback) {
        final Style loaded = new Style(uri);
        style = loaded;
        final List<Style.OnStyleLoaded> waiting = new ArrayList<>(pendingStyleCallbacks);
        pendingStyleCallbacks.clear();
        RegionalOfflineMapStyleCoordinator.onMapSetStyle(this, uri);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                RegionalOfflineMapStyleCoordinator.onStyleLoadFinished(GarvevelMap.this);
                if (callback != null) callback.onStyleLoaded(loaded);
                for (Style.OnStyleLoaded waiter : waiting) waiter.onStyleLoaded(loaded);
            }
        });
    }

    public Style getStyle() {
        return style;
    }

    /** Calls back with the current style, or with the next one set if there is none yet. */
    public void getStyle(final Style.OnStyleLoaded callback) {
        final Style current = style;
        if (current == null) {
            pendingStyleCallbacks.add(callback);
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onStyleLoaded(current);
            }
        });
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setCameraPosition(CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
    }

    public void setPrefetchZoomDelta(int prefetchZoomDelta) {
    }

    public void setRegionalOfflineTileFetchCacheOnly(boolean cacheOnly) {
    }

    public void triggerRepaint() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void removeMarker(Marker marker) {
        markers.remove(marker);
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public void removePolyline(Polyline polyline) {
        polylines.remove(polyline);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options);
        polygons.add(polygon);
        return polygon;
    }

    public void removePolygon(Polygon polygon) {
        polygons.remove(polygon);
    }

    public List<Polygon> getPolygons() {
        return new ArrayList<>(polygons);
    }

    public void addOnCameraMoveCancelListener(OnCameraMoveCanceledListener listener) {
        cameraMoveCanceledListeners.add(listener);
    }

    public void removeOnCameraMoveCancelListener(OnCameraMoveCanceledListener listener) {
        cameraMoveCanceledListeners.remove(listener);
    }

    public void addOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListeners.add(listener);
    }

    public void removeOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListeners.remove(listener);
    }

    public void addOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListeners.add(listener);
    }

    public void removeOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListeners.remove(listener);
    }

    public void addOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListeners.add(listener);
    }

    public void removeOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListeners.remove(listener);
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        mapClickListeners.add(listener);
    }

    public void addOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListeners.add(listener);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        polylineClickListener = listener;
    }

    public void setOnPolygonClickListener(OnPolygonClickListener listener) {
        polygonClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    // Stand-in members only (no engine API): they act as the user on the map, firing the listeners
    // that the map's gestures would fire.

    /** A gesture moves the camera to the position: move started, move, then idle. */
    public void moveCameraByGesture(CameraPosition position) {
        cameraPosition = position;
        for (OnCameraMoveStartedListener listener : new ArrayList<>(cameraMoveStartedListeners)) {
            listener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_API_GESTURE);
        }
        for (OnCameraMoveListener listener : new ArrayList<>(cameraMoveListeners)) listener.onCameraMove();
        for (OnCameraIdleListener listener : new ArrayList<>(cameraIdleListeners)) listener.onCameraIdle();
    }

    /** A tap on the map; true if a listener consumed it. */
    public boolean click(LatLng point) {
        boolean consumed = false;
        for (OnMapClickListener listener : new ArrayList<>(mapClickListeners)) consumed |= listener.onMapClick(point);
        return consumed;
    }

    /** A long press on the map; true if a listener consumed it. */
    public boolean longClick(LatLng point) {
        boolean consumed = false;
        for (OnMapLongClickListener listener : new ArrayList<>(mapLongClickListeners)) {
            consumed |= listener.onMapLongClick(point);
        }
        return consumed;
    }

    /** A tap on the marker; true if the listener consumed it. */
    public boolean click(Marker marker) {
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }

    /** A tap on the marker's info window; true if the listener consumed it. */
    public boolean clickInfoWindow(Marker marker) {
        return infoWindowClickListener != null && infoWindowClickListener.onInfoWindowClick(marker);
    }

    public void click(Polyline polyline) {
        if (polylineClickListener != null) polylineClickListener.onPolylineClick(polyline);
    }

    public void click(Polygon polygon) {
        if (polygonClickListener != null) polygonClickListener.onPolygonClick(polygon);
    }

    /** Shows the marker's info window: the adapter's view, added to the map view; null if none. */
    public View selectMarker(Marker marker) {
        View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (window != null) mapView.addView(window);
        return window;
    }

    public interface OnCameraMoveCanceledListener {
        void onCameraMoveCanceled();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_API_GESTURE = 1;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        boolean onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        boolean onInfoWindowClick(Marker marker);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface OnPolygonClickListener {
        void onPolygonClick(Polygon polygon);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
    }
}
