/*
 * Handles a tap on a vehicle row. The tapped view's tag must be an AdapterVehicleNew.Holder, and a
 * tap on the row that is already selected does nothing. Otherwise it moves the check mark from the
 * old row to the new one and records the position and vehicle type on the fragment. It then
 * recalculates the discount, the book button and the markers, in that order, so that each reads
 * the new selection.
 */
package com.peldafen.passenger.fragments

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.peldafen.passenger.R
import com.peldafen.passenger.data.adapters.AdapterVehicleNew

internal class VehicleClickListener(private val runnable: VehicleListRunnable) : View.OnClickListener {

    override fun onClick(view: View?) {
        // A tag that is not a Holder makes vh null, and the tap is ignored.
        val vh = view!!.tag as? AdapterVehicleNew.Holder
        if (vh != null && vh.layoutPosition != runnable.callback.parent.fragment.mSelectedVehiclePosition) {
            val rvVehicles = runnable.callback.parent.fragment.requireView()
                .findViewById<RecyclerView>(R.id.vehicle_list)
            val lm = rvVehicles.layoutManager
            // The old row is null when it has scrolled off screen. In that case only the adapter's
            // setSelectedItem records the change.
            val oldSelection = lm?.findViewByPosition(
                runnable.callback.parent.fragment.mSelectedVehiclePosition
            )
            if (oldSelection != null) {
                val oldVh = oldSelection.tag as? AdapterVehicleNew.Holder
                if (oldVh != null) {
                    val oldCb = oldVh.mCheckMark
                    if (oldCb != null) {
                        oldCb.isSelected = false
                    }
                }
            }
            vh.mCheckMark.isSelected = true
            // layoutPosition is read at tap time. For example, tapping the third row stores 2,
            // which is then used for setSelectedItem and getItem.
            runnable.callback.parent.fragment.mSelectedVehiclePosition = vh.layoutPosition
            runnable.callback.parent.fragment.vehicleAdapter!!.setSelectedItem(
                runnable.callback.parent.fragment.mSelectedVehiclePosition
            )
            runnable.callback.parent.fragment.mSelectedVehicleType =
                runnable.callback.parent.fragment.vehicleAdapter!!.getItem(vh.layoutPosition)
            runnable.callback.parent.fragment.calculateDiscount()
            runnable.callback.parent.fragment.setupBookButton(runnable.callback.parent.fragment.mSelectedVehicleType)
            runnable.callback.parent.fragment.addMarkers()
        }
    }

}
