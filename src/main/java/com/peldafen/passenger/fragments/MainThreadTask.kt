package com.peldafen.passenger.fragments

/**
 * Marks the address map selection screen as loaded, so that camera idles from then on may take
 * the address.
 */
internal class MainThreadTask(private val mapReady: FragmentAddressMapSelectionOnMapReady) : Runnable {

    override fun run() {
        mapReady.selection.activityLoaded = true
    }
}
