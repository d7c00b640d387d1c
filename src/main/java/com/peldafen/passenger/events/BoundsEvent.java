package com.peldafen.passenger.events;

import com.google.android.gms.maps.model.LatLng;

/**
 * The device's location, once it is known.
 */
public class BoundsEvent {
    public LatLng latLng;

    public BoundsEvent(LatLng latLng) {
        this.latLng = latLng;
    }
}
