package com.peldafen.passenger.data.models;

import java.io.Serializable;

/**
 * A picked address. Latitude and longitude are null when it has no coordinates.
 */
public class Address implements Serializable {
    private Double latitude;
    private Double longitude;
    private String address;

    public Address(Double latitude, Double longitude, String address) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getAddress() {
        return address;
    }
}
