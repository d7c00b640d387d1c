/*
 * Driver record holding the id and the details of the active vehicle.
 */
package com.peldafen.passenger.data.models;

public class Driver {
    private String activeVehicleId;
    private Vehicle activeVehicle;

    public String getActiveVehicleId() {
        return activeVehicleId;
    }

    public Vehicle getActiveVehicle() {
        return activeVehicle;
    }
}
