/*
 * Shows the map as a child fragment and listens on the event bus while resumed. For each picked
 * pickup address it shows the first address line and starts a vehicle type load, unless a load is
 * already running. The helpers set the empty-list state, the book button and the discounted price
 * for the chosen type. The coupon and default-payment lookups go to the backend and touch the view
 * on the main thread, and only if the view still exists.
 */
package com.peldafen.passenger.fragments;

import android.location.Address;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.adapters.AdapterVehicleNew;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.VehicleType;
import com.peldafen.passenger.events.EventMapTaxiSettings;
import com.peldafen.passenger.events.OrderAddressEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Booking screen: the map, the pickup address picked on it, and the vehicle types near that
 * address with the price, the default payment method and the book button. VehicleTypesLoader
 * and its helpers fill the vehicle list.
 */
public class OrderFragment extends BaseFragment {
    AdapterVehicleNew vehicleAdapter;
    /**
     * The type whose price is shown; while it is null, calculateDiscount clears the price.
     */
    VehicleType mSelectedVehicleType;
    int mSelectedVehiclePosition;
    /**
     * True while vehicle types are loading; an address that arrives meanwhile loads nothing.
     */
    boolean gettingVehicles;
    /**
     * Set only after a coupon check succeeds, and mCouponPercentage holds a value only from then
     * on.
     */
    boolean mCouponActive;
    private double mCouponPercentage;
    Address mPickupAddress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_order, container, false);
        ((RecyclerView) rootView.findViewById(R.id.vehicle_list)).setLayoutManager(new LinearLayoutManager(getContext()));
        // Only on a fresh creation; after recreation the child fragment manager restores the map
        // itself.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction().replace(R.id.order_map_container, MapFragment.getInstance()).commit();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so an address posted while the screen is paused is not
        // received here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * A place the geocoder did not know arrives as null and changes nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OrderAddressEvent event) {
        if (event.address == null) {
            return;
        }
        // The newest address replaces the previous one even when a load is already running.
        mPickupAddress = event.address;
        ((TextView) requireView().findViewById(R.id.order_pickup_address)).setText(event.address.getAddressLine(0));
        if (!gettingVehicles) {
            new VehicleTypesLoader(this).load();
        }
    }

    void initNoTaxis() {
        requireView().findViewById(R.id.empty_vehicle_list).setVisibility(View.VISIBLE);
        requireView().findViewById(R.id.ride_info_container).setVisibility(View.GONE);
    }

    void setupBookButton(VehicleType vehicleType) {
        Button book = requireView().findViewById(R.id.order_book);
        // A null type disables the button and leaves its previous text in place.
        book.setEnabled(vehicleType != null);
        if (vehicleType != null) {
            // button_book has a placeholder, filled with the type's name.
            book.setText(getString(R.string.button_book, vehicleType.getName()));
        }
    }

    /**
     * Shows the selected type's price less the active coupon's percentage.
     */
    void calculateDiscount() {
        TextView price = requireView().findViewById(R.id.order_price);
        if (mSelectedVehicleType == null) {
            price.setText(null);
            return;
        }
        double value = mSelectedVehicleType.getPrice();
        if (mCouponActive) {
            // Example: a price of 12.50 with a 20 percent coupon gives 12.50 - 12.50 * 20 / 100 =
            // 10.00.
            value -= value * mCouponPercentage / 100;
        }
        // Locale.US keeps a dot as the decimal separator whatever the device locale; 9.999 shows
        // as 10.00.
        price.setText(String.format(Locale.US, "%.2f", value));
    }

    /**
     * An unknown coupon fails at the backend and leaves the price as it is.
     */
    void checkPromotionCoupon() {
        // The code is read from the arguments under the bundle_promotion_coupon key; MainActivity
        // fills these arguments from its launch Intent's extras.
        String code = getArguments().getString(getString(R.string.bundle_promotion_coupon));
        // Requests coupons/{code}/check.
        Backend.getDefault().get("coupons", code, "check", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Parsed on the OkHttp thread; only the parsed object is handed to the main
                // thread.
                JsonObject coupon = Utils.fromJson(response.body().string(), JsonObject.class);
                BackgroundExecutor.executeOnMainThread(() -> {
                    // The view may be gone by the time the answer arrives; the coupon is then
                    // dropped.
                    if (getView() != null) {
                        mCouponActive = true;
                        // percentage is a plain number, such as 15 for 15 percent, because
                        // calculateDiscount divides it by 100.
                        mCouponPercentage = coupon.get("percentage").getAsDouble();
                        // Recomputes the shown price at once for the type already selected.
                        calculateDiscount();
                    }
                });
            }
        });
    }

    void getDefaultPaymentData() {
        String userId = Application.getPrefString(R.string.shared_pref_current_user_id, null);
        // Without a stored user id there is no payment to fetch, and the payment label stays as it
        // is.
        if (Utils.isNull(userId)) {
            return;
        }
        // Requests users/{id}/defaultPayment and shows the answer's label field.
        Backend.getDefault().get("users", userId, "defaultPayment", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                JsonObject payment = Utils.fromJson(response.body().string(), JsonObject.class);
                BackgroundExecutor.executeOnMainThread(() -> {
                    if (getView() != null) {
                        ((TextView) getView().findViewById(R.id.order_payment)).setText(payment.get("label").getAsString());
                    }
                });
            }
        });
    }

    /**
     * Asks the map for one update of the taxis near the pickup.
     */
    void addMarkers() {
        // Sticky, so a map that registers later still receives the request; with both flags false
        // the map updates the taxis.
        EventBus.getDefault().postSticky(new EventMapTaxiSettings(false, false));
    }
}
