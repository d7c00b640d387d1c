/*
 * Sets up the address-selection map once Google Maps hands it over. It stores the map on the
 * fragment, turns on the my-location layer when either location permission is granted, and fixes
 * the map type and minimum zoom. It then centres the camera on the fragment's saved address, or,
 * when there is none, on a one-shot current-location fix that LocationSuccessListener applies.
 * Finally it installs camera idle and move-started listeners and schedules MainThreadTask; each of
 * these receives this callback and reaches the fragment through selection.
 */
package com.peldafen.passenger.fragments

import android.Manifest
import android.content.pm.PackageManager
import android.util.TypedValue
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.CancellationTokenSource
import com.peldafen.passenger.R
import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.data.Utils

/**
 * Callback executed when the map is ready
 */
internal class FragmentAddressMapSelectionOnMapReady(val selection: FragmentAddressMapSelection) :
    OnMapReadyCallback {

    override fun onMapReady(googleMap: GoogleMap) {

        // Must come first, because every later step and every listener reads selection.googleMap.
        selection.googleMap = googleMap

        // Either fine or coarse permission is enough; the Maps SDK throws a SecurityException if
        // the my-location layer is enabled without one.
        if (ContextCompat.checkSelfPermission(
                selection.requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(
                selection.requireContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            selection.googleMap.isMyLocationEnabled = true
        }

        selection.googleMap.mapType = GoogleMap.MAP_TYPE_NORMAL
        selection.googleMap.setMinZoomPreference(5f)

        // An address with no latitude counts as missing. The else branch dereferences both
        // latitude and longitude with !!, so a saved address that has a latitude must also carry a
        // longitude.
        if (selection.mAddress == null || selection.mAddress!!.latitude == null) {
            // Only success is listened for, so a failed request leaves the camera where it is.
            val cts = CancellationTokenSource()
            Utils.getLocationService()
                .getCurrentLocation(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, cts.token)
                    .addOnSuccessListener(
                        LocationSuccessListener(
                            this
                        )
                    )
        } else {
            val zoom = TypedValue()
            // Reading the zoom from a resource lets this path and LocationSuccessListener share
            // one value.
            selection.resources.getValue(R.dimen.zoom_level, zoom, true)
            val cu = CameraUpdateFactory.newLatLngZoom(
                LatLng(
                    selection.mAddress!!.latitude!!,
                    selection.mAddress!!.longitude!!
                ),
                zoom.float
            )
            // mMapMoved is set as soon as the 500 ms animation starts, not when it ends.
            selection.googleMap.animateCamera(cu, 500, null)
            selection.mMapMoved = true
        }

        selection.googleMap.setOnCameraIdleListener(
            CameraIdleListener(
                this
            )
        )

        selection.googleMap.setOnCameraMoveStartedListener(
            CameraMoveStartedListener(
                this
            )
        )

        // The 500 ms delay equals the camera animation length used above.
        BackgroundExecutor.executeOnMainThread(
            MainThreadTask(this),
            500
        )
    }

}
