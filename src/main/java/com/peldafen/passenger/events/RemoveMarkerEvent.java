/*
 * Asks to remove the pickup marker, or the other marker, from the map.
 */
package com.peldafen.passenger.events;

public class RemoveMarkerEvent {
    public boolean mPickupLocation;

    public RemoveMarkerEvent(boolean pickupLocation) {
        mPickupLocation = pickupLocation;
    }
}
