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

/** An empty view owning one GarvevelMap; fires its map-ready callbacks on the main looper. */
public class MapView extends FrameLayout {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final GarvevelMap map;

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
    }
}
