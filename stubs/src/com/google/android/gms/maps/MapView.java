// Stand-in for Google Play services Maps: a view holding one GoogleMap with no tiles. It holds
// the map controls' RelativeLayout (views of ids 1 and 2, the second the my-location button),
// pans the camera when dragged and taps the map on a touch without a move.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);
    private float lastX;
    private float lastY;
    private boolean moved;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        RelativeLayout controls = new RelativeLayout(context);
        for (int id = 1; id <= 2; id++) {
            View control = new View(context);
            control.setId(id);
            controls.addView(control, new RelativeLayout.LayoutParams(48, 48));
        }
        addView(controls, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Hands the map over on the main thread; the camera then goes idle once, as a map does when it
     * has loaded.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            callback.onMapReady(map);
            map.idle();
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                map.drag(event.getX() - lastX, event.getY() - lastY, !moved);
                moved = true;
                break;
            case MotionEvent.ACTION_UP:
                if (moved) {
                    map.idle();
                } else {
                    map.tap(event.getX(), event.getY());
                }
                break;
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.destroyed = true;
    }

    public void onLowMemory() {
    }
}
