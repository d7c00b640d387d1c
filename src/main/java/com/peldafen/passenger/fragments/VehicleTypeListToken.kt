package com.peldafen.passenger.fragments

import com.google.gson.reflect.TypeToken
import com.peldafen.passenger.data.models.VehicleType

/**
 * Gson type of the "vehicleTypes" array.
 */
internal class VehicleTypeListToken : TypeToken<ArrayList<VehicleType>>()
