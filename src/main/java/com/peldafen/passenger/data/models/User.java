/*
 * A user record: id, phone number and whether that number is verified; it has getters only.
 */
package com.peldafen.passenger.data.models;

public class User {
    private String id;
    private String phoneNumber;
    private boolean phoneVerified;

    public String getId() {
        return id;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public boolean isPhoneVerified() {
        return phoneVerified;
    }
}
