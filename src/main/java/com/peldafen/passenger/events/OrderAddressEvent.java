package com.peldafen.passenger.events;

import android.location.Address;

/**
 * The pickup address picked on the map.
 */
public class OrderAddressEvent {
    public Address address;

    public OrderAddressEvent(Address address) {
        this.address = address;
    }
}
