package com.peldafen.passenger.fragments

import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.peldafen.passenger.R
import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.data.models.Address
import java.io.IOException

/**
 * Once the screen has loaded and the map was moved, stores the camera target as the address and
 * shows its geocoded address line. The lookup blocks, so it runs off the main thread.
 */
internal class CameraIdleListener(private val mapReady: FragmentAddressMapSelectionOnMapReady) :
    GoogleMap.OnCameraIdleListener {

    override fun onCameraIdle() {
        val selection = mapReady.selection
        if (!selection.activityLoaded || !selection.mMapMoved) {
            return
        }
        val target = selection.googleMap.cameraPosition.target
        BackgroundExecutor.executeOnBackground {
            // No address line when the place is unknown or the lookup fails.
            val line = try {
                selection.mGeocoder.getFromLocation(target.latitude, target.longitude, 1)?.firstOrNull()?.getAddressLine(0)
            } catch (e: IOException) {
                null
            }
            BackgroundExecutor.executeOnMainThread {
                selection.mAddress = Address(target.latitude, target.longitude, line)
                selection.view?.findViewById<TextView>(R.id.address_text)?.text = line
            }
        }
    }
}
