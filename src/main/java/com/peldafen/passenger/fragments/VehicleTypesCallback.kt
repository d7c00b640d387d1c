package com.peldafen.passenger.fragments

import com.google.gson.JsonObject
import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.models.VehicleType
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * OkHttp calls both methods on a background thread, so all fragment and UI work is posted to the
 * main thread.
 */
class VehicleTypesCallback(val parent: VehicleTypesLoader) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        BackgroundExecutor.executeOnMainThread {
            // Same guard as VehicleListRunnable: skip if the view is gone or the activity is
            // finishing.
            if (parent.fragment.view != null && (parent.fragment.activity == null || !parent.fragment.activity!!.isFinishing)) {
                parent.fragment.hideLoader("loading")
                parent.fragment.gettingVehicles = false
                parent.fragment.initNoTaxis()
                parent.fragment.setupBookButton(null)
            }
        }
    }

    /**
     * The body is read once. Without a JSON object holding a "vehicleTypes" array, as in an empty
     * body, vehicles is null. Backend hands an error answer to onFailure. Parsing happens here, off
     * the main thread.
     */
    override fun onResponse(call: Call, response: Response) {
        val answer = Utils.fromJson(response.body?.string(), JsonObject::class.java)
        val type = VehicleTypeListToken().type
        val vehicles = Utils.fromJson(
            answer?.getAsJsonArray("vehicleTypes")?.toString(), type
        ) as ArrayList<VehicleType>?
        BackgroundExecutor.executeOnMainThread(
            VehicleListRunnable(
                this,
                vehicles
            )
        )
    }
}
