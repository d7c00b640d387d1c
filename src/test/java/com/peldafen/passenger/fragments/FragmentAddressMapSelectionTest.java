/*
 * Exercises the address-picking map screen. Each phase launches MainActivity, swaps the fragment
 * into its container, and inspects the map camera, the my-location layer and the address the
 * fragment picks. The device location comes from granted permissions plus a last known fix, and
 * FakeGeocoder supplies the address a drag resolves to. Calling closeAll between phases of one
 * test closes the activity and empties the geocoder results, so each phase starts fresh.
 */
package com.peldafen.passenger.fragments;

import static com.peldafen.passenger.TestSupport.address;
import static com.peldafen.passenger.TestSupport.idleFor;
import static com.peldafen.passenger.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.peldafen.passenger.R;
import com.peldafen.passenger.TestSupport;
import com.peldafen.passenger.TestSupport.FakeGeocoder;
import com.peldafen.passenger.activities.MainActivity;
import com.peldafen.passenger.data.models.Address;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakeGeocoder.class)
public class FragmentAddressMapSelectionTest {
    private FragmentAddressMapSelection selection;

    @After
    public void tearDown() {
        TestSupport.closeAll();
    }

    private void open(FragmentAddressMapSelection fragment) {
        MainActivity activity = TestSupport.launch(null).get();
        // commitNow attaches the fragment at once in place of the screen MainActivity opened; the
        // idle then runs the work queued on the main looper before any assertion.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        selection = fragment;
    }

    private LatLng target() {
        return selection.googleMap.getCameraPosition().target;
    }

    private static void deviceAt(double latitude, double longitude, String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        TestSupport.deviceAt(latitude, longitude);
    }

    private void drag() {
        View map = selection.requireView().findViewById(R.id.address_map);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // DOWN lands at (100,100), then MOVE and UP at (140,140), a 40-pixel diagonal drag
            // that pans the map.
            float offset = action == MotionEvent.ACTION_DOWN ? 100 : 140;
            map.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, offset, offset, 0));
        }
    }

    @Test
    public void opensAtTheGivenAddressOrElseAtTheDevice() {
        // With no fix, the map stays where it is.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        open(new FragmentAddressMapSelection());
        assertFalse(selection.mMapMoved);
        TestSupport.closeAll();

        deviceAt(52.37, 4.89, Manifest.permission.ACCESS_FINE_LOCATION);
        // A given address with coordinates wins over the device fix at 52.37, 4.89: the camera
        // opens on 48.85, 2.35 at zoom 15, and the address text is shown.
        open(FragmentAddressMapSelection.newInstance(new Address(48.85, 2.35, "Rue de Rivoli")));
        assertEquals(new LatLng(48.85, 2.35), target());
        assertEquals(15, selection.googleMap.getCameraPosition().zoom, 0);
        assertEquals("Rue de Rivoli", ((TextView) selection.requireView().findViewById(R.id.address_text)).getText().toString());
        TestSupport.closeAll();

        // An address without coordinates falls back to the device fix, as does opening with no
        // address at all below.
        open(FragmentAddressMapSelection.newInstance(new Address(null, null, "Somewhere")));
        assertEquals(new LatLng(52.37, 4.89), target());
        TestSupport.closeAll();

        open(new FragmentAddressMapSelection());
        assertEquals(new LatLng(52.37, 4.89), target());
    }

    @Test
    public void theMyLocationLayerNeedsEitherLocationPermission() {
        // No permission is granted here, so the fix alone leaves the layer off; below, the coarse
        // permission on its own is enough to turn it on.
        deviceAt(52.37, 4.89);
        open(new FragmentAddressMapSelection());
        assertFalse(selection.googleMap.isMyLocationEnabled());
        TestSupport.closeAll();

        deviceAt(52.37, 4.89, Manifest.permission.ACCESS_COARSE_LOCATION);
        open(new FragmentAddressMapSelection());
        assertTrue(selection.googleMap.isMyLocationEnabled());
    }

    @Test
    public void aDragAfterLoadingTakesTheAddressUnderTheCentre() throws Exception {
        deviceAt(52.37, 4.89, Manifest.permission.ACCESS_FINE_LOCATION);
        FakeGeocoder.results = Collections.singletonList(address(52.38, 4.88, "Dam 1"));
        open(new FragmentAddressMapSelection());
        drag();
        // A drag straight after opening picks no address; the real sleep gives any look-up off the
        // main thread time to finish before the looper runs.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(selection.mAddress);

        // After 500 ms of looper time, the same drag does yield an address.
        idleFor(500);
        drag();
        // The geocoder look-up runs off the main thread, so waitFor keeps idling the looper until
        // the answer lands.
        waitFor(() -> selection.mAddress != null);
        // The picked address carries the camera centre's coordinates rather than the geocoder's
        // 52.38, 4.88, while its text comes from the geocoder's address line.
        assertEquals(target().latitude, selection.mAddress.getLatitude(), 0);
        assertEquals(target().longitude, selection.mAddress.getLongitude(), 0);
        // Confirms that the drag moved the camera away from the starting fix at 52.37.
        assertTrue(target().latitude > 52.37);
        assertEquals("Dam 1", ((TextView) selection.requireView().findViewById(R.id.address_text)).getText().toString());
    }
}
