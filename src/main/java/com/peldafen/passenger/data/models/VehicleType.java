package com.peldafen.passenger.data.models;

/**
 * availability is "available" when a driver of this type is near.
 */
public class VehicleType {
    private String id;
    private String name;
    private double price;
    private String availability;

    public String getName() {
        return name;
    }

    public double getPrice() {
        return price;
    }

    public String getAvailability() {
        return availability;
    }
}
