package com.peldafen.passenger.fragments

import android.location.Location
import android.util.TypedValue
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.OnSuccessListener
import com.peldafen.passenger.R

internal class LocationSuccessListener(private val mapReady: FragmentAddressMapSelectionOnMapReady) :
    OnSuccessListener<Location?> {

    /**
     * Centres the map on the device fix at the zoom from R.dimen.zoom_level, the same zoom used
     * for a saved address. With no fix the map stays where it is.
     */
    override fun onSuccess(location: Location?) {
        if (location == null) {
            return
        }
        val zoom = TypedValue()
        mapReady.selection.resources.getValue(R.dimen.zoom_level, zoom, true)
        val cu = CameraUpdateFactory.newLatLngZoom(
            LatLng(location.latitude, location.longitude),
            zoom.float
        )
        mapReady.selection.googleMap.animateCamera(cu, 500, null)
        // Set as soon as the animation starts, not when it ends.
        mapReady.selection.mMapMoved = true
    }
}
