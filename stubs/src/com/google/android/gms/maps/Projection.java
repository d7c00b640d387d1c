// Stand-in for Google Play services Maps: Web-Mercator screen <-> latitude/longitude for a camera
// and a view size (256 pixels of world at zoom 0).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    static final double TILE = 256;
    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    public LatLng fromScreenLocation(Point point) {
        return fromScreen(point.x, point.y);
    }

    LatLng fromScreen(double px, double py) {
        double world = TILE * Math.pow(2, camera.zoom);
        double x = x(camera.target.longitude) + (px - width / 2.0) / world;
        double y = y(camera.target.latitude) + (py - height / 2.0) / world;
        return new LatLng(latitude(y), longitude(x));
    }

    /** Share of the world's width west of the longitude. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Share of the world's height north of the latitude. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360 - 180;
    }

    static double latitude(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
    }
}
