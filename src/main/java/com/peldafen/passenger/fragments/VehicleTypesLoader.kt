package com.peldafen.passenger.fragments

import com.peldafen.passenger.data.managers.Backend

/**
 * Loads the vehicle types near the booking screen's pickup address. VehicleTypesCallback takes
 * the answer.
 */
class VehicleTypesLoader(val fragment: OrderFragment) {

    fun load() {
        fragment.gettingVehicles = true
        fragment.showLoader("loading")
        val address = fragment.mPickupAddress
        Backend.getDefault().get(
            "vehicleTypes", "nearLocation",
            arrayListOf("latitude", "longitude"),
            arrayListOf(address.latitude.toString(), address.longitude.toString()),
            VehicleTypesCallback(this)
        )
    }
}
