/*
 * Robolectric tests for the order screen. Each test launches the activity, optionally with a
 * promotion coupon extra, and takes the OrderFragment from R.id.container. It then sets a pickup
 * by posting an OrderAddressEvent on the default EventBus and waits until the fragment's
 * gettingVehicles flag is false. After that it checks the vehicle list, the selected type, the
 * price and the book button. The test also registers itself on the bus and counts
 * EventMapTaxiSettings posts, so it can check how many a tap causes. The apply helper feeds
 * hand-made lists straight into the vehicle-list handling, with no request made.
 */
package com.peldafen.passenger.fragments;

import static com.peldafen.passenger.TestSupport.address;
import static com.peldafen.passenger.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peldafen.passenger.R;
import com.peldafen.passenger.TestSupport;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.adapters.AdapterVehicleNew;
import com.peldafen.passenger.data.models.VehicleType;
import com.peldafen.passenger.events.EventMapTaxiSettings;
import com.peldafen.passenger.events.OrderAddressEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

@RunWith(RobolectricTestRunner.class)
public class OrderFragmentTest {
    private static final String TYPES = "[{\"name\":\"Luxury\",\"price\":35,\"availability\":\"unavailable\"},"
            + "{\"name\":\"Standard\",\"price\":12.5,\"availability\":\"available\"},{\"name\":\"Van\",\"price\":20,\"availability\":\"available\"}]";
    /**
     * Set by launch and read by every helper, so launch must run before pickup, text, row or
     * apply.
     */
    private OrderFragment order;
    /**
     * Counts EventMapTaxiSettings events delivered to this instance while it is registered.
     */
    private int taxiUpdates;

    /**
     * EventBus's default thread mode calls this on the posting thread, so the count is updated
     * before post returns.
     */
    @Subscribe
    public void on(EventMapTaxiSettings event) {
        taxiUpdates++;
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
        // The access token and current user id are stored before any launch, so they are already
        // in place when the screen is created.
        Application.setPrefString(R.string.property_access_token, "token");
        Application.setPrefString(R.string.shared_pref_current_user_id, "user-ann");
        // EventBus.getDefault() is one bus for the whole process. Without the unregister in
        // tearDown, an old test instance would keep counting events posted in later tests.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        TestSupport.closeAll();
    }

    private void launch(String coupon) {
        Intent intent = new Intent();
        // A null coupon leaves the intent without the extra, which is the no-coupon case.
        if (coupon != null) {
            intent.putExtra("bundle_promotion_coupon", coupon);
        }
        // The cast throws ClassCastException if the container holds any other fragment.
        order = (OrderFragment) TestSupport.launch(intent).get().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The pickup arrives from the map; waits until its vehicle types are shown. */
    private void pickup(double latitude, double longitude) throws InterruptedException {
        EventBus.getDefault().post(new OrderAddressEvent(address(latitude, longitude, "Pickup " + latitude)));
        // The test polls until loading ends, then drains the main looper so that UI work posted by
        // the load has run before anything is asserted.
        waitFor(() -> !order.gettingVehicles);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        // The cast throws if the id is not a TextView. An empty text gives "".
        return ((TextView) order.requireView().findViewById(id)).getText().toString();
    }

    private AdapterVehicleNew.Holder row(int position) {
        RecyclerView list = order.requireView().findViewById(R.id.vehicle_list);
        // RecyclerView returns null for a position that is not laid out, so a caller would then
        // get a NullPointerException.
        return (AdapterVehicleNew.Holder) list.findViewHolderForAdapterPosition(position);
    }

    private static ArrayList<VehicleType> types(String json) {
        // Unchecked cast of the Gson result. Bad JSON fails inside Utils.fromJson.
        return (ArrayList<VehicleType>) Utils.fromJson(json, new VehicleTypeListToken().getType());
    }

    private void apply(ArrayList<VehicleType> vehicles) {
        // run() is called directly on the test thread, not posted. Its effects on the fragment are
        // therefore visible on the next line.
        new VehicleListRunnable(new VehicleTypesCallback(new VehicleTypesLoader(order)), vehicles).run();
    }

    @Test
    public void aPickupLoadsTheVehicleTypesNearItAndSelectsTheFirstAvailable() throws Exception {
        launch(null);
        pickup(40.7128, -74.006);
        assertEquals("Pickup 40.7128", text(R.id.order_pickup_address));
        assertEquals(3, order.vehicleAdapter.getItemCount());
        assertEquals("Standard", order.mSelectedVehicleType.getName());
        // Row 1 is Standard, the first available type in the list, while row 0 is the unavailable
        // Luxury.
        assertTrue(row(1).mCheckMark.isSelected());
        assertFalse(row(0).mCheckMark.isSelected());
        // The price is shown with two decimals, so 12.5 appears as "12.50".
        assertEquals("12.50", text(R.id.order_price));
        assertEquals("Book Standard", text(R.id.order_book));
        assertTrue(order.requireView().findViewById(R.id.order_book).isEnabled());
        assertEquals(View.GONE, order.requireActivity().findViewById(R.id.loader).getVisibility());
        // The payment label is polled rather than asserted at once.
        waitFor(() -> text(R.id.order_payment).equals("Visa ending 4242"));

        // Only the luxury car is near this pickup.
        pickup(41.8781, -87.6298);
        assertEquals(0, order.mSelectedVehiclePosition);
        assertEquals("Luxury", order.mSelectedVehicleType.getName());
    }

    @Test
    public void tappingARowSelectsItsTypeAndTappingTheSelectedRowDoesNothing() throws Exception {
        launch(null);
        pickup(40.7128, -74.006);
        // The baseline is taken after the pickup, so any events the load itself posted are not
        // counted.
        int updates = taxiUpdates;
        row(0).itemView.performClick();
        assertTrue(row(0).mCheckMark.isSelected());
        assertFalse(row(1).mCheckMark.isSelected());
        assertEquals(0, order.mSelectedVehiclePosition);
        assertEquals("35.00", text(R.id.order_price));
        assertEquals("Book Luxury", text(R.id.order_book));
        // Changing the selection posts exactly one EventMapTaxiSettings.
        assertEquals(updates + 1, taxiUpdates);

        row(0).itemView.performClick();
        // Tapping the row that is already selected posts nothing more.
        assertEquals(updates + 1, taxiUpdates);

        row(2).itemView.performClick();
        assertEquals("Van", order.mSelectedVehicleType.getName());
        // A later load keeps the selection while it is still available.
        pickup(40.7128, -74.006);
        assertEquals("Van", order.mSelectedVehicleType.getName());
    }

    @Test
    public void aValidCouponLowersThePriceAndAnUnknownOneDoesNot() throws Exception {
        launch("WELCOME10");
        pickup(40.7128, -74.006);
        // The coupon check finishes on its own schedule, so the test waits for mCouponActive.
        waitFor(() -> order.mCouponActive);
        // 11.25 is 12.50 less 1.25, which is a tenth of it.
        assertEquals("11.25", text(R.id.order_price));
        // The first screen is closed, as tearDown would do, before the second launch in the same
        // test.
        TestSupport.closeAll();

        launch("NOPE");
        pickup(40.7128, -74.006);
        // A rejected coupon sets no flag to wait for, so the test sleeps a fixed 200 ms and drains
        // the looper before checking that nothing changed.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(order.mCouponActive);
        assertEquals("12.50", text(R.id.order_price));
    }

    @Test
    public void emptyMissingShrunkenAndFailedListsClearTheSelection() throws Exception {
        launch(null);
        pickup(40.7128, -74.006);

        apply(types(TYPES.replace("\"available\"", "\"unavailable\"")));
        // With no available type there is no selection, the book button is disabled and the price
        // is blank.
        assertNull(order.mSelectedVehicleType);
        assertFalse(order.requireView().findViewById(R.id.order_book).isEnabled());
        assertEquals("", text(R.id.order_price));

        // The position is forced to 2, which does not exist in the two-item list applied next.
        order.mSelectedVehiclePosition = 2;
        // subList is only a view, so it is copied into a new ArrayList, the type apply takes. The
        // list is Luxury (unavailable) and Standard (available), and the result is position 1,
        // Standard.
        apply(new ArrayList<>(types(TYPES).subList(0, 2)));
        assertEquals(1, order.mSelectedVehiclePosition);
        assertEquals("Standard", order.mSelectedVehicleType.getName());

        // A null list empties the adapter and clears the selection, rather than throwing.
        apply(null);
        assertNull(order.mSelectedVehicleType);
        assertEquals(0, order.vehicleAdapter.getItemCount());

        // An empty list shows the empty-list view and hides the ride information.
        apply(new ArrayList<>());
        assertEquals(View.VISIBLE, order.requireView().findViewById(R.id.empty_vehicle_list).getVisibility());
        assertEquals(View.GONE, order.requireView().findViewById(R.id.ride_info_container).getVisibility());

        // A real load afterwards brings the ride information back.
        pickup(40.7128, -74.006);
        assertEquals(View.VISIBLE, order.requireView().findViewById(R.id.ride_info_container).getVisibility());
        // newCall only builds the Call and never runs it. The Call exists to be passed into the
        // callback methods below.
        Call call = new OkHttpClient().newCall(new Request.Builder().url("http://localhost/").build());
        order.gettingVehicles = true;
        // onFailure is called directly with an IOException, on the test thread. The idle that
        // follows runs whatever it posts to the main looper.
        new VehicleTypesCallback(new VehicleTypesLoader(order)).onFailure(call, new IOException("offline"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(order.gettingVehicles);
        assertEquals(View.VISIBLE, order.requireView().findViewById(R.id.empty_vehicle_list).getVisibility());
        assertFalse(order.requireView().findViewById(R.id.order_book).isEnabled());

        // An answer without a vehicleTypes array holds no list.
        order.gettingVehicles = true;
        // A 200 answer whose body has only an error field. Passing null as the media type creates
        // the body without a content type.
        new VehicleTypesCallback(new VehicleTypesLoader(order)).onResponse(call, new Response.Builder().request(call.request())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK").body(ResponseBody.create("{\"error\":\"not found\"}", null)).build());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(order.gettingVehicles);
        assertEquals(0, order.vehicleAdapter.getItemCount());
    }
}
