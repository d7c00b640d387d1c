/*
 * Drives the map fragment inside OrderFragment, the screen MainActivity opens here because an
 * access token is stored. Each test grants location permissions, sets a device fix and launches.
 * It then acts through touches on the map view, EventBus events, direct calls or advancing looper
 * time. The test instance subscribes to BoundsEvent and EventGetEta to record what the fragment
 * posts. FakeGeocoder decides which address a camera position resolves to, and the order screen's
 * pickup field shows the result. The fragment's periodic checks run as scheduled main-looper
 * tasks, so idleFor paces them.
 */
package com.peldafen.passenger.fragments;

import static com.peldafen.passenger.TestSupport.address;
import static com.peldafen.passenger.TestSupport.idleFor;
import static com.peldafen.passenger.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.pm.PackageManager;
import android.location.Address;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.peldafen.passenger.R;
import com.peldafen.passenger.TestSupport;
import com.peldafen.passenger.TestSupport.FakeGeocoder;
import com.peldafen.passenger.activities.MainActivity;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.events.AddMarkerEvent;
import com.peldafen.passenger.events.BoundsEvent;
import com.peldafen.passenger.events.EventGetEta;
import com.peldafen.passenger.events.EventMapTaxiSettings;
import com.peldafen.passenger.events.MapCameraEvent;
import com.peldafen.passenger.events.RemoveMarkerEvent;
import com.peldafen.passenger.events.SetMarkerImgEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakeGeocoder.class)
public class MapFragmentTest {
    /**
     * Used both as the device fix and as the first geocoded pickup.
     */
    private static final LatLng HOME = new LatLng(40.7128, -74.006);
    private final List<BoundsEvent> bounds = new ArrayList<>();
    private final List<EventGetEta> etas = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MapFragment map;
    private GoogleMap googleMap;

    @Subscribe
    public void on(BoundsEvent event) {
        bounds.add(event);
    }

    @Subscribe
    public void on(EventGetEta event) {
        etas.add(event);
    }

    @Before
    public void setUp() throws Exception {
        // The backend serves the nearby taxis, and the stored token makes MainActivity open
        // OrderFragment, which findMap relies on.
        TestSupport.startBackend();
        Application.setPrefString(R.string.property_access_token, "token");
        // Registering routes the fragment's BoundsEvent and EventGetEta posts into the two lists;
        // tearDown unregisters before closeAll so no late event is recorded.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        TestSupport.closeAll();
    }

    private void launch(boolean permitted, LatLng fix) {
        if (permitted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (fix != null) {
            TestSupport.deviceAt(fix.latitude, fix.longitude);
        }
        controller = TestSupport.launch(null);
        findMap();
    }

    private void findMap() {
        // The map fragment is a child of OrderFragment, so it is found through that fragment's
        // child manager; after recreate these references are stale and must be looked up again.
        OrderFragment order = (OrderFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
        map = (MapFragment) order.getChildFragmentManager().findFragmentById(R.id.order_map_container);
        googleMap = (GoogleMap) map.getMap();
    }

    private static void geocodes(Address... addresses) {
        FakeGeocoder.results = Arrays.asList(addresses);
    }

    private String pickupText() {
        return ((TextView) controller.get().findViewById(R.id.order_pickup_address)).getText().toString();
    }

    private int visibility(int id) {
        return map.requireView().findViewById(id).getVisibility();
    }

    private List<Marker> markers(int icon) {
        List<Marker> found = new ArrayList<>();
        for (Marker marker : googleMap.markers) {
            // Markers are told apart by their icon's resource id, so one helper serves pickup,
            // destination and taxi markers.
            if (marker.icon.resourceId == icon) {
                found.add(marker);
            }
        }
        return found;
    }

    private LatLng target() {
        return googleMap.getCameraPosition().target;
    }

    private void touch(int action, float x, float y) {
        // Touches enter at the fragment's root view, the same path a finger's events take.
        map.requireView().dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void draggingTheMapPicksTheAddressUnderThePin() throws Exception {
        launch(true, HOME);
        geocodes(address(HOME.latitude, HOME.longitude, "1 Main St"));
        // Lets the scheduled position check run, so the start fix is geocoded to 1 Main St.
        idleFor(300);
        waitFor(() -> pickupText().equals("1 Main St"));

        geocodes(address(40.72, -74.01, "2 Park Ave"));
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 150, 160);
        // The pin is lifted while the finger moves and drops again on UP.
        assertTrue(map.currentlyUp);
        touch(MotionEvent.ACTION_UP, 150, 160);
        assertFalse(map.currentlyUp);
        // Dragging right by 50 and down by 60 pixels pans the camera north and west of HOME.
        assertTrue(target().latitude > HOME.latitude && target().longitude < HOME.longitude);
        idleFor(300);
        waitFor(() -> pickupText().equals("2 Park Ave"));

        // With no geocoder result a toast reports it, and the pickup keeps its previous address.
        geocodes();
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 120, 100);
        touch(MotionEvent.ACTION_UP, 120, 100);
        idleFor(300);
        waitFor(() -> "No address found here".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("2 Park Ave", pickupText());

        // A place with neither a locality nor an address line is no pickup.
        geocodes(address(40.73, -74.02, null));
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 100, 120);
        touch(MotionEvent.ACTION_UP, 100, 120);
        idleFor(300);
        waitFor(() -> ShadowToast.showedToast("No pickup is possible here"));
        assertEquals("2 Park Ave", pickupText());
    }

    @Test
    public void currentLocationAsksForPermissionAndRetriesUntilThereIsAFix() throws Exception {
        launch(false, null);
        // Launched without permission, the fragment asks for fine location.
        assertTrue(Arrays.asList(shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        geocodes(address(HOME.latitude, HOME.longitude, "1 Main St"));
        // Delivers the grant for the request made above.
        map.onRequestPermissionsResult(11, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        idleFor(600);
        // Granted but with no fix, no BoundsEvent is posted; the fragment keeps retrying, so a fix
        // set later still moves the camera.
        assertTrue(bounds.isEmpty());

        TestSupport.deviceAt(HOME.latitude, HOME.longitude);
        idleFor(300);
        // Once a fix exists, the next retry moves the camera there and posts its first bounds at
        // that point.
        assertEquals(HOME, target());
        assertEquals(HOME, bounds.get(0).latLng);
        waitFor(() -> pickupText().equals("1 Main St"));
    }

    @Test
    public void cameraEventsMoveToAPositionOrAGeocodedPlace() throws Exception {
        launch(true, null);
        LatLng position = new LatLng(51.5, -0.12);
        EventBus.getDefault().post(new MapCameraEvent(position));
        // A position event moves the camera directly, so a short idle is enough.
        idleFor(10);
        assertEquals(position, target());

        geocodes(address(48.85, 2.35, "Paris"));
        // A name event goes through the geocoder off the main thread, so the test waits for the
        // camera to reach the result; the pickup text follows as well.
        EventBus.getDefault().post(new MapCameraEvent("Paris"));
        waitFor(() -> target().latitude == 48.85);
        assertEquals(2.35, target().longitude, 0);
        waitFor(() -> pickupText().equals("Paris"));
    }

    @Test
    public void pickupAndDestinationGetMarkersARouteAndAFittedCamera() throws Exception {
        launch(true, null);
        LatLng pickup = new LatLng(40.70, -74.01);
        LatLng destination = new LatLng(40.75, -73.98);
        EventBus.getDefault().post(new AddMarkerEvent(pickup, true));
        // Once a pickup marker is placed, the central pin hides.
        assertEquals(View.INVISIBLE, visibility(R.id.location_marker));
        EventBus.getDefault().post(new AddMarkerEvent(destination, false));
        assertEquals(pickup, markers(R.drawable.marker_pickup).get(0).getPosition());
        assertEquals(destination, markers(R.drawable.marker_destination).get(0).getPosition());
        // The invisible point one span south of the pickup puts the pickup at the centre.
        assertEquals(pickup.latitude, target().latitude, 0.001);
        // Longitude is the midpoint of the two markers: (−74.01 + −73.98) / 2 = −73.995.
        assertEquals((pickup.longitude + destination.longitude) / 2, target().longitude, 0.001);

        // Route polylines arrive asynchronously: two lines, the first starting at the pickup and
        // the second ending at the destination.
        waitFor(() -> googleMap.polylines.size() == 2);
        assertEquals(pickup, googleMap.polylines.get(0).getPoints().get(0));
        assertEquals(destination, googleMap.polylines.get(1).getPoints().get(1));
        // A marker added again redraws the route in place.
        EventBus.getDefault().post(new AddMarkerEvent(pickup, true));
        // Re-adding the pickup keeps two polylines rather than adding another pair.
        assertEquals(2, googleMap.polylines.size());

        // Removing the destination marker clears the route and shows the pin again.
        EventBus.getDefault().post(new RemoveMarkerEvent(false));
        assertTrue(googleMap.polylines.isEmpty());
        assertTrue(markers(R.drawable.marker_destination).isEmpty());
        assertEquals(View.VISIBLE, visibility(R.id.location_marker));
    }

    @Test
    public void nearbyTaxisAreDrawnMovedAndRemoved() throws Exception {
        launch(true, HOME);
        // 2100 ms of looper time lets the first nearby-taxi round run. The test then waits for two
        // taxi markers tagged with their ids, and for an EventGetEta near HOME.
        idleFor(2100);
        waitFor(() -> markers(R.drawable.taxi).size() == 2);
        assertEquals(HOME.latitude, etas.get(etas.size() - 1).lat, 0.01);
        List<Object> tags = new ArrayList<>();
        for (Marker taxi : markers(R.drawable.taxi)) {
            tags.add(taxi.getTag());
        }
        // Sorting makes the check independent of the order in which the markers were added.
        Collections.sort((List) tags);
        assertEquals(Arrays.asList("car-1", "van-1"), tags);

        // Zoomed in, both taxis are outside the visible area.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(HOME, 18));
        // 5100 ms lets the next round run, which drops the now off-screen taxis.
        idleFor(5100);
        waitFor(() -> markers(R.drawable.taxi).isEmpty());

        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(HOME, 15));
        // The sticky settings event with both flags false brings the taxis back; with the second
        // flag true they are removed at once.
        EventBus.getDefault().postSticky(new EventMapTaxiSettings(false, false));
        waitFor(() -> markers(R.drawable.taxi).size() == 2);
        EventBus.getDefault().postSticky(new EventMapTaxiSettings(false, true));
        assertTrue(markers(R.drawable.taxi).isEmpty());

        // The loop ends with the screen.
        TestSupport.closeAll();
        // After the screen closes, no task is left on the main looper even 10 s later, showing the
        // taxi loop stops instead of rescheduling itself.
        idleFor(10000);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void pinImageAndSavedMarkersSurviveRecreation() throws Exception {
        launch(true, null);
        ImageView pin = map.requireView().findViewById(R.id.location_marker);
        // true hides the pin, false shows the pin's shadow, and a resource id swaps the pin image.
        EventBus.getDefault().post(new SetMarkerImgEvent(true));
        assertEquals(View.INVISIBLE, pin.getVisibility());
        EventBus.getDefault().post(new SetMarkerImgEvent(false));
        assertEquals(View.VISIBLE, visibility(R.id.location_marker_shadow));
        EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.taxi));
        assertEquals(R.drawable.taxi, shadowOf(pin.getDrawable()).getCreatedFromResId());

        LatLng pickup = new LatLng(40.70, -74.01);
        LatLng taxi = new LatLng(40.71, -74.0);
        map.addMarker(pickup, true);
        map.addMarkerTaxi(taxi);
        // recreate destroys and rebuilds the activity; the pickup and taxi markers come back,
        // while no destination marker appears.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        findMap();
        assertEquals(pickup, markers(R.drawable.marker_pickup).get(0).getPosition());
        assertEquals(taxi, markers(R.drawable.taxi).get(0).getPosition());
        assertTrue(markers(R.drawable.marker_destination).isEmpty());
        // removeMarkerTaxi on the rebuilt fragment still clears the restored taxi.
        map.removeMarkerTaxi();
        assertTrue(markers(R.drawable.taxi).isEmpty());
    }

    @Test
    public void thePinLiftsWhileTheCameraMovesAndSmallMovesDoNotCount() throws Exception {
        // Animations end at once, so that they do not move the clock past the checker's next run.
        ValueAnimator.setDurationScale(0);
        launch(true, null);
        // Sets a starting position, and the 300 ms idle lets the checker record it.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 15));
        idleFor(300);
        // 0.00005 degrees is about 5.5 m in each direction, too small to count as a move, so the
        // pin stays down.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0.00005, 0.00005), 15));
        idleFor(100);
        assertFalse(map.currentlyUp);
        // A jump to HOME is a real move: the pin lifts within 100 ms and drops again after another
        // 100 ms without movement.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(HOME, 15));
        idleFor(100);
        assertTrue(map.currentlyUp);
        idleFor(100);
        assertFalse(map.currentlyUp);
    }

    @Test
    public void interpolationTakesTheShortWayAcrossThe180thMeridian() throws Exception {
        launch(true, null);
        // interpolate is private, so reflection is used to call it.
        Method interpolate = MapFragment.class.getDeclaredMethod("interpolate", float.class, LatLng.class, LatLng.class);
        interpolate.setAccessible(true);
        // From longitude 170 to −170 the short way crosses 180°. A quarter of the 20-degree gap is
        // 5, which gives 175, while latitude goes 0 + 0.25 × 40 = 10.
        assertEquals(new LatLng(10, 175), interpolate.invoke(map, 0.25f, new LatLng(0, 170), new LatLng(40, -170)));
        // Halfway lands on the meridian, which LatLng reports as −180 because it keeps longitude
        // below 180.
        assertEquals(-180, ((LatLng) interpolate.invoke(map, 0.5f, new LatLng(0, 170), new LatLng(0, -170))).longitude, 0);
    }
}
