package com.peldafen.passenger;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;

import com.peldafen.passenger.activities.MainActivity;
import com.peldafen.passenger.data.managers.Backend;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import okhttp3.OkHttpClient;

/**
 * Starts the stand-in backend once, launches MainActivity and closes it after the test, and runs
 * the main looper until the answers of background calls have arrived.
 */
public final class TestSupport {
    private static final List<ActivityController<MainActivity>> launched = new ArrayList<>();

    public static void startBackend() throws Exception {
        BackendServer.startOnce();
    }

    public static ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        launched.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * The event bus outlives a test: what a test registered or left sticky must not reach the next.
     */
    public static void closeAll() {
        // A backend answer still on its way reaches its screen while that is open, not the next test.
        waitFor(() -> backendCallsRunning() == 0);
        for (ActivityController<MainActivity> controller : launched) {
            controller.pause().stop().destroy();
        }
        launched.clear();
        FakeGeocoder.results = new ArrayList<>();
        EventBus.getDefault().removeAllStickyEvents();
    }

    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(5_000_000);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static int backendCallsRunning() {
        try {
            Field client = Backend.class.getDeclaredField("client");
            client.setAccessible(true);
            return ((OkHttpClient) client.get(Backend.getDefault())).dispatcher().runningCallsCount();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs what the main looper has due in the next ms milliseconds. */
    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The device's last known location. */
    public static void deviceAt(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    public static Address address(double latitude, double longitude, String line) {
        Address address = new Address(Locale.US);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        address.setAddressLine(0, line);
        return address;
    }

    /**
     * Robolectric's geocoder does not answer a look-up by name; this one answers every look-up
     * with copies of the addresses a test gives, new for each look-up as a real one's are, since
     * callers change them. A look-up blocks, so one on the main thread fails.
     */
    @Implements(Geocoder.class)
    public static class FakeGeocoder {
        public static List<Address> results = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            assertTrue("look-up on the main thread", Looper.myLooper() != Looper.getMainLooper());
            return copies();
        }

        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            return copies();
        }

        private static List<Address> copies() {
            List<Address> copies = new ArrayList<>();
            for (Address address : results) {
                Parcel parcel = Parcel.obtain();
                address.writeToParcel(parcel, 0);
                parcel.setDataPosition(0);
                copies.add(Address.CREATOR.createFromParcel(parcel));
                parcel.recycle();
            }
            return copies;
        }
    }
}
