/*
 * Stand-in for the external map engine: only members the project calls; renders nothing,
 * downloads nothing.
 */
package ai.garvevel.maps.core;

import ai.garvevel.maps.regionaloffline.release_v2.preview.RegionalOfflineMapStyleCoordinator;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** An empty view owning one GarvevelMap; fires its map-ready and style listeners on the main looper. */
public class MapView extends FrameLayout {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final GarvevelMap map;
    private final List<OnDidFinishLoadingStyleListener> styleListeners = new CopyOnWriteArrayList<>();
    private final List<OnDidFinishRenderingMapListener> renderListeners = new CopyOnWriteArrayList<>();
    private final List<OnDidBecomeIdleListener> idleListeners = new CopyOnWriteArrayList<>();
    private final List<OnDidFailLoadingMapListener> failListeners = new CopyOnWriteArrayList<>();

    public MapView(Context context) {
        super(context);
        map = new GarvevelMap(this);
    }

    public MapView(Context context, GarvevelMapOptions options) {
        this(context);
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    public float getPixelRatio() {
        return getResources().getDisplayMetrics().density;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        RegionalOfflineMapStyleCoordinator.onMapDestroy(map);
        styleListeners.clear();
        renderListeners.clear();
        idleListeners.clear();
        failListeners.clear();
    }

    /** Runs after a style has loaded: style finished, then map rendered, then idle. */
    void notifyStyleLoaded() {
        for (OnDidFinishLoadingStyleListener listener : styleListeners) listener.onDidFinishLoadingStyle();
        for (OnDidFinishRenderingMapListener listener : renderListeners) listener.onDidFinishRenderingMap(true);
        for (OnDidBecomeIdleListener listener : idleListeners) listener.onDidBecomeIdle();
    }

    public void addOnDidFinishLoadingStyleListener(OnDidFinishLoadingStyleListener listener) {
        styleListeners.add(listener);
    }

    public void removeOnDidFinishLoadingStyleListener(OnDidFinishLoadingStyleListener listener) {
        styleListeners.remove(listener);
    }

    public void addOnDidFinishRenderingMapListener(OnDidFinishRenderingMapListener listener) {
        renderListeners.add(listener);
    }

    public void removeOnDidFinishRenderingMapListener(OnDidFinishRenderingMapListener listener) {
        renderListeners.remove(listener);
    }

    public void addOnDidBecomeIdleListener(OnDidBecomeIdleListener listener) {
        idleListeners.add(listener);
    }

    public void removeOnDidBecomeIdleListener(OnDidBecomeIdleListener listener) {
        idleListeners.remove(listener);
    }

    public void addOnDidFailLoadingMapListener(OnDidFailLoadingMapListener listener) {
        failListeners.add(listener);
    }

    public void removeOnDidFailLoadingMapListener(OnDidFailLoadingMapListener listener) {
        failListeners.remove(listener);
    }

    public interface OnDidFinishLoadingStyleListener {
        void onDidFinishLoadingStyle();
    }

    public interface OnDidFinishRenderingMapListener {
        void onDidFinishRenderingMap(boolean fully);
    }

    public interface OnDidBecomeIdleListener {
        void onDidBecomeIdle();
    }

    public interface OnDidFailLoadingMapListener {
        void onDidFailLoadingMap(String errorMessage);
    }
}
