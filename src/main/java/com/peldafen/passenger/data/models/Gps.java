/*
 * A vehicle's position as latitude and longitude.
 */
package com.peldafen.passenger.data.models;

public class Gps {
    private double latitude;
    private double longitude;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
