package com.peldafen.passenger.fragments

import com.google.android.gms.maps.GoogleMap

/**
 * Notes that the user moved the map. Moves made by the screen itself are not counted.
 */
internal class CameraMoveStartedListener(private val mapReady: FragmentAddressMapSelectionOnMapReady) :
    GoogleMap.OnCameraMoveStartedListener {

    override fun onCameraMoveStarted(reason: Int) {
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            mapReady.selection.mMapMoved = true
        }
    }
}
