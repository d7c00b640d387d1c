package com.peldafen.passenger.events;

/**
 * Asks for the taxis' arrival time at this point.
 */
public class EventGetEta {
    public double lat;
    public double lng;

    public EventGetEta(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }
}
