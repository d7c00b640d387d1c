package com.peldafen.passenger.events;

import com.google.android.gms.maps.model.LatLng;

/**
 * Moves the map to a position, or to a place name once it is geocoded.
 */
public class MapCameraEvent {
    public LatLng mLatLng;
    public String mLocation;

    public MapCameraEvent(LatLng latLng) {
        mLatLng = latLng;
    }

    public MapCameraEvent(String location) {
        mLocation = location;
    }
}
