/*
 * A vehicle's id, its Gps position and its bearing; only the id has a setter.
 */
package com.peldafen.passenger.data.models;

public class Vehicle {
    private String id;
    private Gps gps;
    private double bearing;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Gps getGps() {
        return gps;
    }

    public double getBearing() {
        return bearing;
    }
}
