/*
 * Applies a fetched vehicle-type list on the main thread and is posted by VehicleTypesCallback. It
 * stops early when the fragment has no view or its activity is finishing. Otherwise it clears the
 * loading state and may start a coupon check. An empty list shows the no-taxis state. Any other
 * list is shown: the first run creates the adapter and preselects the first available vehicle, and
 * later runs keep the previous position if it is still available. The discount, book button,
 * payment data and markers are refreshed afterwards.
 */
package com.peldafen.passenger.fragments

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.peldafen.passenger.R
import com.peldafen.passenger.data.adapters.AdapterVehicleNew
import com.peldafen.passenger.data.models.VehicleType

internal class VehicleListRunnable(val callback: VehicleTypesCallback,
                                   private val vehicles: ArrayList<VehicleType>?
) : Runnable {
    override fun run() {
        // && binds tighter than ||, so this returns when the view is gone, or when an activity
        // exists and is finishing. A null activity with a live view carries on.
        if (callback.parent.fragment.view == null || callback.parent.fragment.activity != null && callback.parent.fragment.activity!!.isFinishing) {
            return
        }
        callback.parent.fragment.hideLoader("loading")
        callback.parent.fragment.gettingVehicles = false
        val args = callback.parent.fragment.arguments
        // The coupon is checked only when the arguments carry the promotion-coupon key and no
        // coupon is active yet.
        if (args != null && args.containsKey(callback.parent.fragment.getString(R.string.bundle_promotion_coupon))) {
            if (!callback.parent.fragment.mCouponActive) {
                callback.parent.fragment.checkPromotionCoupon()
            }
        }
        // A null list fails this test and goes to the else branch. There it is treated as an empty
        // list, but the list views are shown instead of the no-taxis screen.
        if (vehicles != null && vehicles.isEmpty()) {
            // Without an adapter there is nothing to clear, so the selection and book button are
            // left as they are.
            if (callback.parent.fragment.vehicleAdapter != null) {
                callback.parent.fragment.vehicleAdapter!!.setData(vehicles)
                callback.parent.fragment.setupBookButton(null)
                callback.parent.fragment.mSelectedVehicleType = null
            }
            callback.parent.fragment.initNoTaxis()
        } else {
            val noTaxisView = callback.parent.fragment.requireView()
                .findViewById<ConstraintLayout>(R.id.empty_vehicle_list)
            if (noTaxisView != null) {
                noTaxisView.visibility = View.GONE
            }
            val infoContainer = callback.parent.fragment.requireView()
                .findViewById<ConstraintLayout>(R.id.ride_info_container)
            if (infoContainer != null) {
                infoContainer.visibility = View.VISIBLE
            }
            var next: VehicleType? = null
            if (callback.parent.fragment.vehicleAdapter == null) {
                callback.parent.fragment.vehicleAdapter = AdapterVehicleNew(
                    callback.parent.fragment.requireContext(),
                    vehicles ?: ArrayList<VehicleType>(),
                    VehicleClickListener(
                        this
                    )
                )
                // Availability is matched against "available" ignoring case. For example, [busy,
                // available, available] preselects index 1. When no vehicle is available, the
                // selected type and position keep their earlier values.
                for (vt in vehicles ?: ArrayList<VehicleType>()) {
                    if ("available".equals(vt.availability, true)) {
                        callback.parent.fragment.mSelectedVehicleType = vt
                        callback.parent.fragment.mSelectedVehiclePosition = vehicles!!.indexOf(vt)
                        callback.parent.fragment.vehicleAdapter!!.setSelectedItem(vehicles!!.indexOf(vt))
                        break
                    }
                }
                val rvVehicles = callback.parent.fragment.requireView()
                    .findViewById<RecyclerView>(R.id.vehicle_list)
                if (rvVehicles != null) {
                    rvVehicles.adapter = callback.parent.fragment.vehicleAdapter
                }
            } else {
                try {
                    // This keeps the earlier position when it is still in range and still
                    // available. If the list shrank, for example from the old position 3 to a new
                    // size of 2, get(3) throws and the selection is cleared. A null list gives a
                    // null next, which also clears it.
                    next = vehicles?.get(callback.parent.fragment.mSelectedVehiclePosition)
                    callback.parent.fragment.mSelectedVehicleType =
                        if ("available".equals(next?.availability, true)) next else null
                } catch (e: IndexOutOfBoundsException) {
                    callback.parent.fragment.mSelectedVehicleType = null
                }
                // The fallback scan picks the first available vehicle. If none is available, the
                // type stays null and the position is unchanged.
                if (callback.parent.fragment.mSelectedVehicleType == null) {
                    for (vt in vehicles ?: ArrayList<VehicleType>()) {
                        if ("available".equals(vt.availability, true)) {
                            callback.parent.fragment.mSelectedVehicleType = vt
                            callback.parent.fragment.mSelectedVehiclePosition =
                                vehicles!!.indexOf(vt)
                            callback.parent.fragment.vehicleAdapter!!.setSelectedItem(
                                callback.parent.fragment.mSelectedVehiclePosition
                            )
                            break
                        }
                    }
                }
                // The adapter receives the new data only after the selection has been settled, and
                // a null list becomes empty.
                callback.parent.fragment.vehicleAdapter!!.setData(vehicles ?: ArrayList<VehicleType>())
            }
            // This is the same refresh order as in VehicleClickListener, with the default payment
            // data loaded before the markers.
            callback.parent.fragment.calculateDiscount()
            callback.parent.fragment.setupBookButton(callback.parent.fragment.mSelectedVehicleType)
            callback.parent.fragment.getDefaultPaymentData()
            callback.parent.fragment.addMarkers()
        }
    }
}
