/*
 * Asks for a map marker at latLng, flagged as the pickup location or not.
 */
package com.peldafen.passenger.events;

import com.google.android.gms.maps.model.LatLng;

public class AddMarkerEvent {
    public LatLng latLng;
    public boolean mIsPickupLocation;

    public AddMarkerEvent(LatLng latLng, boolean isPickupLocation) {
        this.latLng = latLng;
        mIsPickupLocation = isPickupLocation;
    }
}
