/*
 * Hosts a Google map for choosing trip addresses, showing nearby taxis, drawing a pickup,
 * destination and assigned-taxi marker, and drawing the route between them. Other screens drive it
 * through EventBus events that add or remove markers, move the camera, supply route lines and
 * switch the taxi layer on or off. It reports back through OrderAddressEvent, EventGetEta and
 * BoundsEvent. A pin fixed at the center of the map marks the chosen point: when the camera
 * settles, onCameraIdle reverse-geocodes the point under the pin, and MapChangeChecker lifts and
 * lowers the pin while the camera moves. A self-rescheduling loop through setTaxisOnMap fetches
 * drivers near currentLatLng, and most map work waits until getMapAsync has set mMap in
 * onActivityCreated.
 */
package com.peldafen.passenger.fragments;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Property;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.reflect.TypeToken;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.GetDirection;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.Driver;
import com.peldafen.passenger.events.AddMarkerEvent;
import com.peldafen.passenger.events.AddPolyLineEvent;
import com.peldafen.passenger.events.BoundsEvent;
import com.peldafen.passenger.events.EventGetEta;
import com.peldafen.passenger.events.EventMapTaxiSettings;
import com.peldafen.passenger.events.MapCameraEvent;
import com.peldafen.passenger.events.OrderAddressEvent;
import com.peldafen.passenger.events.RemoveMarkerEvent;
import com.peldafen.passenger.events.SearchClearFocusEvent;
import com.peldafen.passenger.events.SetMarkerImgEvent;
import com.peldafen.passenger.events.SetMyLocationEvent;
import com.peldafen.passenger.views.InterceptingRelativeLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import androidx.core.content.ContextCompat;

public class MapFragment extends BaseFragment implements GoogleMap.OnCameraIdleListener {
    private static final int REQUEST_LOCATION_PERMISSION = 11;

    private static final float SHADOW_ALPHA = 0.45f;
    private static final float SHADOW_SCALE = 0.45f;
    private Geocoder mGeocoder;
    /**
     * Taxi markers from the driver loop, keyed by active vehicle id, so each refresh can move a
     * known vehicle rather than add a second marker for it.
     */
    private HashMap<String, Marker> mTaxis;
    private Handler mHandler;
    private Runnable mCamerachangeRunnable;
    /**
     * Point that taxi searches and ETA requests are centred on. It is set from the map center on
     * camera idle, from a search, from the first location fix, and as a side effect of both
     * getAddress overloads.
     */
    private LatLng currentLatLng;
    private ImageView mImgMarker;
    /**
     * True while the center pin is lifted. animateMarkerUp and animateMarkerDown check and flip
     * it, so the relative scale-up is never applied twice in a row. It is volatile because those
     * methods may be called off the main thread.
     */
    volatile boolean currentlyUp = false;
    private Runnable retry;
    private DisplayMetrics metrics;
    /**
     * Set when a search moves the camera, so the next onCameraIdle skips its own reverse geocode.
     * onCameraIdle clears it again on every call.
     */
    private Boolean mDidJustSearch = false;
    private ImageView mImgMarkerShadow;
    /**
     * Guards against starting a second taxi loop: a true value means setTaxisOnMap(false) is
     * already rescheduling itself.
     */
    private boolean mIsLooping;
    /**
     * Pauses the taxi layer: while true, setTaxisOnMap sends no request, but the looping call
     * still schedules another try after 2 s.
     */
    private boolean mDontDrawTaxis;
    /**
     * Counts completed looping taxi refreshes; an ETA request is posted whenever the count is a
     * multiple of 6.
     */
    private int mEtaUpdate;

    private GoogleMap mMap;
    private ViewGroup mRootView;
    /**
     * True for the interactive map, with the center pin, my-location layer and route redrawing. It
     * is false only when the arguments explicitly say so.
     */
    private boolean mFunctionalMap;
    private MapView mMapView;
    private Runnable mTaxiRunnable;
    private String[] mPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    private Marker mDestinationMarker;
    private Marker mPickupMarker;
    private Marker mTaxiMarker;
    private List<Polyline> mPolyLineList;
    /**
     * Set while a directions request is in flight, so addRoute does not start a second one.
     * removeRoute and AddPolyLineEvent clear it.
     */
    private boolean isGettingDirections;
    private float mZoomLevel = 15;
    /**
     * True from the first location request until the first debounced geocode, so a failed look-up
     * during setup shows no message.
     */
    private boolean mMapSetup = false;
    private MapChangeChecker mMapChangeChecker;

    public static MapFragment getInstance() {
        return new MapFragment();
    }

    /**
     * Animates a marker to a new position
     *
     * @param marker     a marker
     * @param finalPoint the location we want the marker to animate to
     */
    private void animateMarker(final Marker marker, final LatLng finalPoint) {
        // Drives the marker from start to end along a straight lat/lng line, using interpolate for
        // each animation frame.
        TypeEvaluator<LatLng> typeEvaluator = (fraction, startValue, endValue) -> interpolate(fraction, startValue, endValue);

        if (marker != null && finalPoint != null) {
            // ObjectAnimator moves the marker through the Marker "position" property, that is,
            // through getPosition and setPosition, over one second. A null marker or target is
            // ignored.
            ObjectAnimator animator = ObjectAnimator.ofObject(marker, Property.of(Marker.class, LatLng.class, "position"),
                    typeEvaluator, finalPoint);
            animator.setDuration(1000);
            animator.start();
        }
    }

    /**
     * Animates the center marker down
     */
    private void animateMarkerDown() {
        // Lowering only happens if the pin is up. The absolute scale of 1 and alpha of 1 restore
        // the resting look, whatever scale the pin had.
        if (!currentlyUp) {
            return;
        }
        currentlyUp = false;
        // View animations must start on the main thread, so off-thread callers hand the same
        // animation to BackgroundExecutor.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            mImgMarker.animate().scaleX(1.f).scaleY(1.f).alpha(1.f).setDuration(150).start();
        } else {
            BackgroundExecutor.executeOnMainThread(() -> mImgMarker.animate().scaleX(1.f).scaleY(1.f).alpha(1.f).setDuration(150).start());
        }
    }

    /**
     * Animates the center marker up
     */
    private void animateMarkerUp() {
        // The pin is raised with relative increments (+0.5 scale, alpha to 0.5), so the
        // currentlyUp check is what stops two lifts from stacking to 2× scale.
        if (currentlyUp) {
            return;
        }
        currentlyUp = true;
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            mImgMarker.animate().scaleXBy(0.5f).scaleYBy(0.5f).alpha(0.5f).setDuration(150).start();
        } else {
            BackgroundExecutor.executeOnMainThread(() -> mImgMarker.animate().scaleXBy(0.5f).scaleYBy(0.5f).alpha(0.5f).setDuration(150).start());
        }
    }

    /**
     * When there are both markers placed on the map
     * this function sets the camera bounds to show an area bound by
     * those coordinates
     */
    private void fitZoomMap() {
        // Builds bounds from the pickup, destination and taxi markers, plus a mirrored "invisible"
        // point. A taxi stands in for a missing pickup or destination, so taxi plus one marker is
        // framed as a pair.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        LatLng latLngPickup = null;
        LatLng latLngDestination = null;
        LatLng latLngInvisiblePoint = null;

        if (mPickupMarker != null) {
            latLngPickup = mPickupMarker.getPosition();
        } else if (mTaxiMarker != null && mDestinationMarker != null) {
            latLngPickup = mTaxiMarker.getPosition();
        }

        if (mDestinationMarker != null) {
            latLngDestination = mDestinationMarker.getPosition();
        } else if (mTaxiMarker != null && mPickupMarker != null) {
            latLngDestination = mTaxiMarker.getPosition();
        }

        // The invisible point lies as far below the lower marker as the two markers are apart in
        // latitude, at the larger of their longitudes. Example: pickup (10, 5) and destination
        // (12, 7) give a difference of 2 and a point (8, 7), so the bounds span latitudes 8 to 12
        // and both markers sit in the upper half of the framed area.
        if (latLngDestination != null && latLngPickup != null) {
            double latDifference = 0;
            double longDifference = 0;

            if (latLngPickup.latitude < latLngDestination.latitude) {
                latDifference = latLngDestination.latitude - latLngPickup.latitude;
                latLngInvisiblePoint = new LatLng(latLngPickup.latitude - latDifference
                        , latLngPickup.longitude);
            } else {
                latDifference = latLngPickup.latitude - latLngDestination.latitude;
                latLngInvisiblePoint = new LatLng(latLngDestination.latitude - latDifference
                        , latLngPickup.longitude);
            }
            if (latLngPickup.longitude < latLngDestination.longitude) {
                latLngInvisiblePoint = new LatLng(latLngInvisiblePoint.latitude
                        , latLngDestination.longitude);
            } else {
                latLngInvisiblePoint = new LatLng(latLngInvisiblePoint.latitude
                        , latLngPickup.longitude);
            }
        }
        if (mPickupMarker != null) {
            builder.include(mPickupMarker.getPosition());
        }
        if (mDestinationMarker != null) {
            builder.include(mDestinationMarker.getPosition());
        }
        if (mTaxiMarker != null) {
            builder.include(mTaxiMarker.getPosition());
        }
        if (latLngInvisiblePoint != null) {
            builder.include(latLngInvisiblePoint);
        }
        LatLngBounds bounds = builder.build();

        // The camera is fitted into a box of 75% of the display width. Its height is 80% of the
        // display for the interactive map and 25% otherwise, with no padding.
        if (mFunctionalMap) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, (int) (metrics.widthPixels * 0.75), (int) (metrics.heightPixels * 0.8), 0));
        } else {
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, (int) (metrics.widthPixels * 0.75), (int) (metrics.heightPixels * 0.25), 0));
        }
    }

    /**
     * @param fraction   a float between 0 and 1
     * @param startValue start latitude longitude
     * @param endValue   end latitude longitude
     * @return the in between point basically between 0,1
     */
    private LatLng interpolate(float fraction, LatLng startValue, LatLng endValue) {
        // Latitude is blended linearly. Longitude takes the shorter way around the globe: a
        // difference above 180° is reduced by 360° in the direction of its sign.
        if (startValue == null || endValue == null) {
            return null;
        }
        double lat = (endValue.latitude - startValue.latitude) * fraction + startValue.latitude;
        double deltaLon = endValue.longitude - startValue.longitude;
        // Example: from 170 to −170 the raw difference is −340, which becomes +20. At fraction 0.5
        // the result is 180, so the marker crosses the antimeridian rather than sweeping across
        // the globe.
        if (Math.abs(deltaLon) > 180) {
            deltaLon -= Math.signum(deltaLon) * 360;
        }
        double lng = deltaLon * fraction + startValue.longitude;

        return new LatLng(lat, lng);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without a live activity and view there is nothing to attach the map to, so setup is
        // skipped entirely.
        if (getActivity() == null ||
                getActivity().isFinishing() ||
                getView() == null) {
            return;
        }

        // Display metrics are read once. fitZoomMap and getBounds use them, and getBounds returns
        // null until they are set.
        if (metrics == null) {

            metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }

        mMapView.getMapAsync(googleMap -> {
            if (googleMap != null && getActivity() != null) {
                mMap = googleMap;
                // clear() drops every existing map object, which is why the pickup and destination
                // markers are recreated further down.
                mMap.clear();
                TypedValue typedValue = new TypedValue();
                // The maximum zoom comes from a float dimension resource; the minimum is fixed at
                // 5.
                getResources().getValue(R.dimen.max_zoom_level, typedValue, true);
                mMap.setMaxZoomPreference(typedValue.getFloat());
                mMap.setMinZoomPreference(5);
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                // The my-location dot is turned on only for the interactive map and only when both
                // location permissions are already granted. Otherwise the map shows no dot.
                if (mFunctionalMap) {
                    setButtonLocation();
                    if (ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        googleMap.setMyLocationEnabled(true);
                    }
                }
                googleMap.getUiSettings().setIndoorLevelPickerEnabled(false);
                googleMap.getUiSettings().setMapToolbarEnabled(false);
                googleMap.getUiSettings().setTiltGesturesEnabled(false);
                googleMap.getUiSettings().setRotateGesturesEnabled(false);

                googleMap.setOnCameraIdleListener(this);

                // Tapping the map posts SearchClearFocusEvent. Returning true from the marker
                // click listener consumes every marker tap, so no info window opens.
                googleMap.setOnMapClickListener(point -> EventBus.getDefault().post(new SearchClearFocusEvent()));

                googleMap.setOnMarkerClickListener(marker -> true);
            } else if (googleMap == null) {
                showMessage(getString("failed_to_load_map"));
                return;
            }
            // A marker object kept from before belongs to the cleared map. The field is nulled
            // first so addMarker's "only if absent" check lets it add a fresh marker at the same
            // position.
            if (mPickupMarker != null) {
                LatLng pickupLatLng = mPickupMarker.getPosition();
                mPickupMarker = null;
                addMarker(pickupLatLng, true);
            }
            if (mDestinationMarker != null) {
                LatLng destLatLng = mDestinationMarker.getPosition();
                mDestinationMarker = null;
                addMarker(destLatLng, false);
            }
            // The marker list in the arguments holds the pickup at index 0 and the destination at
            // index 1.
            if (getArguments() != null && getArguments().getSerializable(getString(R.string.bundle_marker_list)) != null) {
                ArrayList<LatLng> markerList = (ArrayList<LatLng>) getArguments().getSerializable(getString(R.string.bundle_marker_list));
                addMarker(markerList.get(0), true);
                addMarker(markerList.get(1), false);
            }
            // Saved state uses the layout written in onSaveInstanceState: index 0 pickup, 1
            // destination, 2 taxi, with null for an absent marker.
            if (savedInstanceState != null && getActivity() != null) {
                ArrayList<LatLng> markerList = (ArrayList<LatLng>) savedInstanceState.getSerializable(getString(R.string.bundle_marker_list));
                if (markerList.get(0) != null) {
                    addMarker(markerList.get(0), true);
                }
                if (markerList.get(1) != null) {
                    addMarker(markerList.get(1), false);
                }
                if (markerList.get(2) != null) {
                    addMarkerTaxi(new LatLng(markerList.get(2).latitude, markerList.get(2).longitude));
                }
            }
            // Starts the periodic taxi refresh only once, unless taxis are paused.
            if (!mDontDrawTaxis && !mIsLooping) {
                mIsLooping = true;
                setTaxisOnMap(false);
            }
            // With no markers to show, the camera goes to the last known center point at the
            // standard zoom from resources.
            if (mPickupMarker == null && mDestinationMarker == null && mTaxiMarker == null && currentLatLng != null) {
                TypedValue typedValue = new TypedValue();
                getResources().getValue(R.dimen.zoom_level, typedValue, true);
                CameraUpdate cameraUpdate = CameraUpdateFactory
                        .newLatLngZoom(currentLatLng, typedValue.getFloat());
                mMap.animateCamera(cameraUpdate, 500, null);
            }

            // Redraws any route lines still held, or requests directions when both markers exist
            // and no lines are held.
            addRoute();
        });

        ((InterceptingRelativeLayout) mRootView).setDraggingListener(dragging -> {
            // The root layout reports drag start and end, so the pin rises while a finger is on
            // the map and drops when it is lifted.
            if (dragging) {
                animateMarkerUp();
            } else {
                animateMarkerDown();
            }
        });
    }

    @Override
    public void onCameraIdle() {
        // Only a visible center pin picks addresses. An idle caused by a search is skipped,
        // because the search has already posted its address.
        if (!mDidJustSearch && mImgMarker.getVisibility() == View.VISIBLE) {
            if (mHandler == null) {
                mHandler = new Handler();
            }

            // the location under the center of the map
            Point p = new Point();
            // The pin sits at the center of the root view, so the point under the view's center is
            // the chosen location.
            p.set(mRootView.getWidth() / 2, mRootView.getHeight() / 2);
            currentLatLng = mMap.getProjection().fromScreenLocation(p);

            // Each idle replaces the pending look-up, so only the last of several quick camera
            // stops within 250 ms is geocoded.
            mHandler.removeCallbacks(mCamerachangeRunnable);
            mCamerachangeRunnable = () -> {
                // The look-up is abandoned if the user is still dragging when the delay ends,
                // because a later idle will come.
                if (mRootView != null && !((InterceptingRelativeLayout) mRootView).isDragging) {
                    BackgroundExecutor.executeOnBackground(() -> {
                        Address address = getAddress(currentLatLng);
                        if (address != null) {
                            // The geocoder may return a point that differs from the center. The
                            // address is overwritten with the center coordinates so the order uses
                            // exactly where the pin is.
                            address.setLatitude(currentLatLng.latitude);
                            address.setLongitude(currentLatLng.longitude);
                            // A one-off taxi refresh around the new point; it does not start
                            // another loop.
                            setTaxisOnMap(true);
                            EventBus.getDefault().post(new OrderAddressEvent(address));
                        } else if (!mMapSetup) {
                            BackgroundExecutor.executeOnMainThread(() -> showMessage(getString("no_address_found")));
                        }
                        // Only the first idle, the one of setting up the map, passes without a message.
                        mMapSetup = false;
                    });
                }
            };
            mHandler.postDelayed(mCamerachangeRunnable, 250);
        }
        // Cleared on every idle, so only the first idle after a search is skipped.
        mDidJustSearch = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The geocoder uses the device language only, without the region, for returned address
        // text.
        mGeocoder = new Geocoder(getActivity(), new Locale(Locale.getDefault().getLanguage()));
        mEtaUpdate = 0;
        mPolyLineList = new ArrayList<>();
        // The taxi loop posts this one runnable, so that onDestroy can cancel it.
        mTaxiRunnable = () -> setTaxisOnMap(false);

        // The map is interactive by default: with no arguments, or with "functionalMap" true. The
        // else branch runs only when arguments exist, so the getArguments() call in the next
        // condition is never reached with null.
        if (getArguments() == null || getArguments().getBoolean("functionalMap")) {
            mFunctionalMap = true;
        } else {
            mFunctionalMap = getArguments().getBoolean("functionalMap");
            Log.d("map", "arguments: functionalmap " + mFunctionalMap);

        }

        // Location lookup starts here for the interactive map, or when "setLocation" asks for it.
        // mMapSetup then marks the first idle as part of setup.
        if (mFunctionalMap || getArguments().getBoolean("setLocation", false)) {
            setCurrentLocation();
            mMapSetup = true;
        }
        mTaxis = new HashMap<>();
        mDontDrawTaxis = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The map view must receive the lifecycle calls itself, starting here with onCreate;
        // onResume, onPause, onLowMemory and onDestroy forward the rest.
        mRootView = (ViewGroup) inflater.inflate(R.layout.mapfragment_layout, container, false);
        mMapView = mRootView.findViewById(R.id.map_container);
        mMapView.onCreate(savedInstanceState);

        mImgMarker = mRootView.findViewById(com.peldafen.passenger.taxidirect.R.id.location_marker);
        mImgMarkerShadow = mRootView.findViewById(R.id.location_marker_shadow);
        // The shadow under the center pin is drawn at 45% of its size and full opacity.
        mImgMarkerShadow.setScaleX(SHADOW_SCALE);
        mImgMarkerShadow.setScaleY(SHADOW_SCALE);
        mImgMarkerShadow.setAlpha(1);

        // Without interaction the center pin and shadow are hidden from the start; the layout
        // decides their initial state otherwise.
        if (!mFunctionalMap) {
            mImgMarker.setVisibility(View.GONE);
            mImgMarkerShadow.setVisibility(View.GONE);
        }

        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mRootView = null;
        mImgMarker = null;
        // Cancels the pending taxi refresh, because the loop always posts the same mTaxiRunnable
        // instance.
        if (mTaxiRunnable != null) {
            BackgroundExecutor.cancel(mTaxiRunnable);
        }
        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(MapCameraEvent mapCameraEvent) {
        // Both paths zoom to the standard zoom level from resources.
        TypedValue typedValue = new TypedValue();
        getResources().getValue(R.dimen.zoom_level, typedValue, true);
        LatLng latLng = mapCameraEvent.mLatLng;

        // Without coordinates, the event's text is forward-geocoded on a background thread.
        // getAddress(String) also moves currentLatLng to the match, and nothing happens if no
        // match is found.
        if (latLng == null) {
            BackgroundExecutor.executeOnBackground(() -> {
                Address address = getAddress(mapCameraEvent.mLocation);
                if (address != null) {
                    LatLng newCenter = new LatLng(address.getLatitude(), address.getLongitude());
                    // Set before the camera moves, so the idle that ends this animation skips its
                    // reverse geocode.
                    mDidJustSearch = true;
                    BackgroundExecutor.executeOnMainThread(() -> {
                        CameraUpdate cameraUpdate = CameraUpdateFactory
                                .newLatLngZoom(newCenter, typedValue.getFloat());
                        animateMarkerUp();
                        // The callbacks here do nothing, so this path does not lower the pin
                        // itself.
                        mMap.animateCamera(cameraUpdate,
                                getResources().getInteger(R.integer.camera_anim_time), new GoogleMap.CancelableCallback() {
                                    @Override
                                    public void onFinish() {

                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                });
                    });
                    // The found address is posted straight from the background thread, while the
                    // camera moves on the main thread.
                    EventBus.getDefault().post(new OrderAddressEvent(address));
                }
            });
        }

        if (latLng != null) {
            // With coordinates given, no geocoding happens. The pin is lifted for the flight and
            // lowered when the animation finishes or is cancelled.
            mDidJustSearch = true;
            currentLatLng = latLng;
            CameraUpdate cameraUpdate = CameraUpdateFactory
                    .newLatLngZoom(latLng, typedValue.getFloat());
            animateMarkerUp();
            mMap.animateCamera(cameraUpdate,
                    getResources().getInteger(R.integer.camera_anim_time), new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            animateMarkerDown();
                        }

                        @Override
                        public void onCancel() {
                            animateMarkerDown();
                        }
                    });
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapView != null) {
            mMapView.onLowMemory();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Event handling stops while paused, so marker, route and camera events sent meanwhile are
        // not received. The sticky taxi settings event is the exception: it is delivered on the
        // next register.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (mMapView != null) {
            mMapView.onPause();
        }
        // Drops a pending debounced geocode so it cannot fire in the background.
        if (mHandler != null) {
            mHandler.removeCallbacks(mCamerachangeRunnable);
        }
        // The taxi loop keeps ticking every 2 s but sends no requests until onResume clears this.
        mDontDrawTaxis = true;
        removeRoute();
        // MapChangeChecker reschedules only while this field is non-null, so nulling it stops the
        // polling after its next run.
        mMapChangeChecker = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, which is fine location, the first entry of
        // mPermissions. When granted, any pending delayed retry is dropped and setCurrentLocation
        // runs again at once. When denied, the location preference is turned off.
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                BackgroundExecutor.cancel(retry);
                BackgroundExecutor.executeOnMainThread(retry);
            } else {
                Application.setPrefBoolean(R.string.shared_pref_location, false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null && !getActivity().isFinishing()) {
            // A new checker is created for each resume and starts polling after 10 ms.
            mMapChangeChecker = new MapChangeChecker();
            BackgroundExecutor.executeOnMainThread(mMapChangeChecker, 10);
        }

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        if (mMapView != null) {
            mMapView.onResume();
            // After 125 ms, a map showing only a pickup is re-centred on it without animation.
            BackgroundExecutor.executeOnMainThread(() -> {
                if (mPickupMarker != null && mDestinationMarker == null) {
                    TypedValue typedValue = new TypedValue();
                    getResources().getValue(R.dimen.zoom_level, typedValue, true);
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mPickupMarker.getPosition(), typedValue.getFloat()));
                }
            }, 125);
        }

        mDontDrawTaxis = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onActivityCreated: pickup, destination and taxi, null where absent.
        ArrayList<LatLng> markerList = new ArrayList<>();
        // Positions are copied out, because Marker objects do not survive recreation and LatLng
        // can be stored as a Serializable list.
        for (Marker marker : new Marker[]{mPickupMarker, mDestinationMarker, mTaxiMarker}) {
            markerList.add(marker != null ? marker.getPosition() : null);
        }
        outState.putSerializable(getString(R.string.bundle_marker_list), markerList);
    }

    public void removeMarker(boolean pickUpLocation) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // On the interactive map, the camera first flies to the marker being removed, so the
        // center pin lands where it was. The marker is then taken off the map and its field
        // cleared.
        if (pickUpLocation) {
            if (mFunctionalMap && mPickupMarker != null) {
                TypedValue typedValue = new TypedValue();
                getResources().getValue(R.dimen.zoom_level, typedValue, true);
                CameraUpdate cameraUpdate = CameraUpdateFactory
                        .newLatLngZoom(mPickupMarker.getPosition(), typedValue.getFloat());
                mMap.animateCamera(cameraUpdate, 250, null);
            }

            if (mPickupMarker != null) {
                mPickupMarker.remove();
            }

            mPickupMarker = null;

        } else {
            if (mFunctionalMap && mDestinationMarker != null) {
                TypedValue typedValue = new TypedValue();
                getResources().getValue(R.dimen.zoom_level, typedValue, true);

                CameraUpdate cameraUpdate = CameraUpdateFactory
                        .newLatLngZoom(mDestinationMarker.getPosition(), typedValue.getFloat());
                mMap.animateCamera(cameraUpdate, 250, null);
            }

            if (mDestinationMarker != null) {
                mDestinationMarker.remove();
            }

            mDestinationMarker = null;
        }

        // As soon as either marker is missing, the center pin and shadow come back so the user can
        // pick that point again.
        if ((mDestinationMarker == null || mPickupMarker == null)
                && mImgMarker.getVisibility() != View.VISIBLE && mFunctionalMap) {
            mImgMarker.setVisibility(View.VISIBLE);
            mImgMarkerShadow.setVisibility(View.VISIBLE);
        }

        // Any route needs both markers, so it is always removed.
        removeRoute();
    }

    public void removeMarkerTaxi() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (mTaxiMarker != null) {
            mTaxiMarker.remove();
            mTaxiMarker = null;
        }
    }

    public void removeRoute() {
        if (mPolyLineList != null) {
            // Iterates from the end so each removal leaves earlier indices valid; each line is
            // removed from the map and from the list.
            for (int i = mPolyLineList.size() - 1; i >= 0; i--) {
                mPolyLineList.get(i).remove();
                mPolyLineList.remove(i);
            }
            // Clearing the flag lets the next addRoute ask for directions again.
            isGettingDirections = false;
        }
    }

    /**
     * Set Taxis on map
     */

    public void setTaxisOnMap(final boolean updateOnce) {
        // With no map, no center point, or taxis paused, no request is sent. A looping call tries
        // again after 2 s, and a one-off call (updateOnce) just returns.
        if (mMap == null || currentLatLng == null || mDontDrawTaxis) {
            if (!updateOnce) {
                BackgroundExecutor.executeOnMainThread(mTaxiRunnable, 2000);
            }
            return;
        }

        // The query asks for up to 30 available drivers within a radius of 10000 of currentLatLng,
        // as parallel name and value lists.
        ArrayList<String> params = new ArrayList<>();
        for (String param : new String[]{"latitude", "longitude", "radius", "status", "limit"}) {
            params.add(param);
        }

        ArrayList<String> values = new ArrayList<>();
        values.add(String.valueOf(currentLatLng.latitude));
        values.add(String.valueOf(currentLatLng.longitude));
        values.add(String.valueOf(10000));
        values.add("available");
        values.add(String.valueOf(30));
        Backend.getDefault().get("drivers", "nearLocation", params, values, new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // A failed request slows the loop to a retry after 10 s; a one-off call is not
                // retried.
                if (!updateOnce) {
                    BackgroundExecutor.executeOnMainThread(mTaxiRunnable, 10000);
                }
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read on the HTTP callback thread. Parsing and all marker work then
                // move to the main thread.
                final String body = response.body().string();
                BackgroundExecutor.executeOnMainThread(() -> {
                    ArrayList<Driver> drivers = (ArrayList<Driver>) Utils.fromJson(body, new TypeToken<ArrayList<Driver>>() {
                    }.getType());
                    if (drivers == null) {
                        return;
                    }

                    // The first looping response posts an ETA request; mEtaUpdate then grows by
                    // one per looping response. Example: with the 5 s delay, responses 0, 6, 12
                    // and so on post, roughly every 30 s plus request time.
                    if (mEtaUpdate % 6 == 0) {
                        mEtaUpdate = 0;
                        EventBus.getDefault().post(new EventGetEta(currentLatLng.latitude, currentLatLng.longitude));
                    }

                    List<String> savedIDs = new ArrayList<>();
                    LatLngBounds bounds = getBounds();
                    // An empty driver list removes every taxi marker at once.
                    if (drivers.isEmpty() && mTaxis != null) {
                        String[] keys = new String[mTaxis.size()];
                        mTaxis.keySet().toArray(keys);
                        for (int k = mTaxis.size() - 1; k >= 0; k--) {
                            mTaxis.get(keys[k]).remove();
                            mTaxis.remove(keys[k]);
                        }
                    }

                    for (Driver driver : drivers) {
                        // Drivers whose vehicle lacks an id get it from the driver's active
                        // vehicle id, because that id is the key for mTaxis.
                        if (!Utils.isNull(driver.getActiveVehicleId())
                                && Utils.isNull(driver.getActiveVehicle().getId())) {
                            driver.getActiveVehicle().setId(driver.getActiveVehicleId());
                        }
                        // Drivers without GPS, or outside the visible area from getBounds, are
                        // skipped. No bounds at all skips every driver.
                        if (bounds == null || driver.getActiveVehicle().getGps() == null || !bounds.contains(new LatLng(driver.getActiveVehicle().getGps().getLatitude(), driver.getActiveVehicle().getGps().getLongitude()))) {
                            continue;
                        }
                        savedIDs.add(driver.getActiveVehicle().getId());
                        // A known vehicle is rotated to its bearing and animated to its new
                        // position over one second; an unknown one gets a new flat, rotated taxi
                        // marker.
                        if (mTaxis.containsKey(driver.getActiveVehicle().getId())) {
                            mTaxis.get(driver.getActiveVehicle().getId()).setRotation((float) driver.getActiveVehicle().getBearing());
                            animateMarker(mTaxis.get(driver.getActiveVehicle().getId()), new LatLng(driver.getActiveVehicle().getGps().getLatitude(), driver.getActiveVehicle().getGps().getLongitude()));
                        } else {
                            final MarkerOptions options = new MarkerOptions();
                            options.draggable(false)
                                    .position(new LatLng(driver.getActiveVehicle().getGps().getLatitude(), driver.getActiveVehicle().getGps().getLongitude()))
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.taxi))
                                    .flat(true)
                                    .rotation((float) driver.getActiveVehicle().getBearing());
                            // Adding is posted as another main-thread task, so the new marker
                            // enters mTaxis only after this refresh's pruning below has run.
                            BackgroundExecutor.executeOnMainThread(() -> {
                                Marker marker = mMap.addMarker(options);
                                marker.setTag(driver.getActiveVehicle().getId());
                                mTaxis.put(driver.getActiveVehicle().getId(), marker);
                            });
                        }
                    }
                    // Prunes markers whose vehicle was not in this response, or whose marker now
                    // lies outside the visible area.
                    if (mTaxis != null) {
                        String[] keys = new String[mTaxis.size()];
                        mTaxis.keySet().toArray(keys);

                        for (int k = mTaxis.size() - 1; k >= 0; k--) {
                            if (!savedIDs.contains(keys[k]) || !bounds.contains(mTaxis.get(keys[k]).getPosition())) {
                                mTaxis.get(keys[k]).remove();
                                mTaxis.remove(keys[k]);
                            }
                        }
                    }

                    // Only the looping call counts toward the ETA cycle and schedules the next
                    // refresh, 5 s later.
                    if (!updateOnce) {
                        mEtaUpdate++;
                        BackgroundExecutor.executeOnMainThread(mTaxiRunnable, 5000);
                    }
                });
            }
        });
    }

    /**
     * Repositions the my-location button of the map
     */
    private void setButtonLocation() {
        // Finds the button by looking up one fixed id inside the map view, going to that view's
        // parent and taking the child with a second fixed id.
        View locationButton = ((View) mMapView.findViewById(Integer.parseInt("1")).
                getParent()).findViewById(Integer.parseInt("2"));

        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
        // position near the bottom
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        // The rule is cleared and set again, then a top margin of the map height minus 50 dp and a
        // right margin of 180 px push the button down near the bottom edge.
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        rlp.setMargins(0, mMapView.getMeasuredHeight() - Utils.dpToPx(50), 180, 0);
        locationButton.requestLayout();
    }

    /**
     * Sets the current location
     */
    private void setCurrentLocation() {
        // The retry runnable is recreated on every call. Each retry path below reruns the whole
        // method until a location arrives and the map is ready.
        retry = () -> {
            setCurrentLocation();
        };
        // With no activity yet, the method tries again in 1 s.
        if (getActivity() == null || getActivity().isFinishing()) {
            BackgroundExecutor.executeOnMainThread(retry, 1000);
            return;
        }
        // The request happens only when both permissions are missing. The result handler then runs
        // retry, or records that location is off.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(mPermissions, REQUEST_LOCATION_PERMISSION);
            return;
        }

        // A single current-location request with balanced power accuracy, not continuous updates.
        Utils.getLocationService().getCurrentLocation(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, null).addOnSuccessListener(location -> {
            if (location != null && mMap != null) {
                // BoundsEvent tells subscribers the device position, before the camera moves to it
                // at the standard zoom over 500 ms.
                EventBus.getDefault().post(new BoundsEvent(new LatLng(location.getLatitude(), location.getLongitude())));

                TypedValue typedValue = new TypedValue();
                if (getActivity() != null) {
                    getActivity().getResources().getValue(R.dimen.zoom_level, typedValue, true);
                    CameraUpdate cameraUpdate = CameraUpdateFactory
                            .newLatLngZoom(new LatLng(location.getLatitude(),
                                    location.getLongitude()), typedValue.getFloat());
                    mMap.animateCamera(cameraUpdate, 500, null);
                }
                // The look-up blocks, so it runs off the main thread, and only a found address is posted.
                BackgroundExecutor.executeOnBackground(() -> {
                    Address address = getAddress(new LatLng(location.getLatitude(), location.getLongitude()));
                    if (address != null) {
                        EventBus.getDefault().post(new OrderAddressEvent(address));
                    }
                });
                // The fix seeds the center point only if nothing has set it yet, so taxi searches
                // can start.
                if (currentLatLng == null) {
                    currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                }
            } else {
                // No fix, or the map not ready yet, means another attempt in 250 ms.
                BackgroundExecutor.executeOnMainThread(retry, 250);
            }
        });
    }

    public void addMarker(LatLng position, boolean pickup) {
        // Requires mMap to be ready. A pickup or destination is added only if that kind is absent,
        // so adding the same kind again keeps the old marker where it is.
        MarkerOptions options = new MarkerOptions();
        options.draggable(false)
                .position(position);

        if (pickup && mPickupMarker == null) {
            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_pickup));
            mPickupMarker = mMap.addMarker(options);
        } else if (!pickup && mDestinationMarker == null) {
            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_destination));
            mDestinationMarker = mMap.addMarker(options);
        }

        // Any placed marker hides the center pin. The interactive map also updates its route, and
        // with both markers the camera frames the trip through fitZoomMap.
        if (mPickupMarker != null || mDestinationMarker != null) {
            mImgMarker.setVisibility(View.INVISIBLE);
            mImgMarkerShadow.setVisibility(View.INVISIBLE);
            if (mFunctionalMap) {
                addRoute();
            }
            if (mPickupMarker != null && mDestinationMarker != null) {
                fitZoomMap();
            }
        }
    }

    public void addMarkerTaxi(LatLng position) {
        MarkerOptions options = new MarkerOptions();
        options.draggable(false)
                .position(position);

        // The first call creates the taxi marker once the map is ready; later calls animate it to
        // the new position. If the map is not ready, animateMarker gets a null marker and does
        // nothing.
        if (mTaxiMarker == null && mMap != null) {
            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.taxi));
            mTaxiMarker = mMap.addMarker(options);
        } else {
            animateMarker(mTaxiMarker, position);
        }

        // The camera is reframed on every taxi update while a pickup or destination is shown, so
        // the taxi stays in view.
        if (mTaxiMarker != null) {
            if (mPickupMarker != null || mDestinationMarker != null) {
                mImgMarker.setVisibility(View.INVISIBLE);
                mImgMarkerShadow.setVisibility(View.INVISIBLE);
                fitZoomMap();
            }
        }
    }

    public void addRoute() {
        // With no lines held, directions are requested only when both markers exist and no request
        // is running. isGettingDirections then stays set until removeRoute or an AddPolyLineEvent
        // clears it.
        if (mPolyLineList == null || mPolyLineList.size() <= 0) {
            if (mPickupMarker != null && mDestinationMarker != null && !isGettingDirections) {
                isGettingDirections = true;
                new GetDirection(getActivity(), mPickupMarker.getPosition(), mDestinationMarker.getPosition()).execute();
            }
            return;
        }

        // Each line is replaced by its redrawn copy, so that removeRoute still finds every line.
        List<Polyline> redrawn = new ArrayList<>();
        // Each held line is redrawn as a geodesic segment between its first two points, using the
        // width and color from resources; the old line is then removed.
        for (Polyline polyline : mPolyLineList) {
            redrawn.add(mMap.addPolyline(new PolylineOptions()
                    .add(polyline.getPoints().get(0), polyline.getPoints().get(1))
                    .width(getActivity().getResources().getInteger(R.integer.route_line_width))
                    .color(ContextCompat.getColor(getActivity(), R.color.route_color))
                    .geodesic(true)
            ));
            polyline.remove();
        }
        mPolyLineList = redrawn;
    }

    /**
     * @param strAddress Get address
     */
    public Address getAddress(String strAddress) {
        try {
            // Forward geocoding of the text, taking at most one match. A match also moves
            // currentLatLng to it.
            List<Address> addresses = mGeocoder.getFromLocationName(strAddress, 1);
            if (addresses.size() > 0) {
                Address address = addresses.get(0);
                currentLatLng = new LatLng(address.getLatitude(), address.getLongitude());
                return address;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return null;
    }

    public LatLngBounds getBounds() {
        // The visible area is derived from the full display size, not the view size: display
        // bottom-left is southwest, top-right is northeast. It is null until both the map and the
        // metrics are available.
        if (mMap == null || metrics == null) {
            return null;
        }
        LatLng southwest = mMap.getProjection().
                fromScreenLocation(new Point(0, metrics.heightPixels));
        LatLng northeast = mMap.getProjection().
                fromScreenLocation(new Point(metrics.widthPixels, 0));

        LatLngBounds bounds = new LatLngBounds(southwest, northeast);
        return bounds;
    }

    /**
     * Returns the map typed as Object, or null before getMapAsync has delivered it.
     */
    public Object getMap() {
        return mMap;
    }

    public Address getAddress(LatLng latlng) {
        // currentLatLng moves to the queried point before the look-up, even if the look-up fails.
        currentLatLng = latlng;
        try {
            List<Address> addresses = mGeocoder.getFromLocation(latlng.latitude, latlng.longitude, 1);
            if (addresses.size() > 0) {
                Address address = addresses.get(0);

                // The first match is accepted only if it has coordinates and a locality, a
                // sub-locality or a first address line. Example: a point in open water whose
                // result has none of these shows "wrong_place" on the main thread and returns
                // null.
                if (address.hasLatitude()
                        && address.hasLongitude()
                        && ((address.getLocality() != null && !address.getLocality().isEmpty())
                        || (address.getSubLocality() != null && !address.getSubLocality().isEmpty())
                        || (address.getAddressLine(0) != null))) {
                    return address;
                }
                BackgroundExecutor.executeOnMainThread(() -> showMessage(getString("wrong_place")));
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Subscribe
    public void onEvent(AddMarkerEvent addMarkerEvent) {
        // Marker events are received only between onResume and onPause and are handled on the
        // posting thread; they forward to addMarker and removeMarker.
        addMarker(addMarkerEvent.latLng, addMarkerEvent.mIsPickupLocation);
    }

    @Subscribe
    public void onEvent(RemoveMarkerEvent removeMarkerEvent) {
        removeMarker(removeMarkerEvent.mPickupLocation);
    }

    @Subscribe
    public void onEvent(AddPolyLineEvent addPolyLineEvent) {
        // A directions result ends the in-flight request while the activity is alive.
        if (getActivity() != null && !getActivity().isFinishing()) {
            isGettingDirections = false;
        }

        // The held list is replaced with the new route; lines are drawn only if the map exists.
        mPolyLineList = new ArrayList<>();
        for (PolylineOptions options : addPolyLineEvent.mLineList) {
            if (mMap != null) {
                Polyline polyline = mMap.addPolyline(options);
                mPolyLineList.add(polyline);
            }
        }
    }

    @Subscribe
    public void onEvent(SetMarkerImgEvent setMarkerImgEvent) {
        // A given image resource only swaps the pin image; otherwise hideMarker hides or shows
        // both the pin and its shadow.
        if (setMarkerImgEvent.resId != null) {
            mImgMarker.setImageResource(setMarkerImgEvent.resId);
        } else if (setMarkerImgEvent.hideMarker) {
            mImgMarker.setVisibility(View.INVISIBLE);
            mImgMarkerShadow.setVisibility(View.INVISIBLE);
        } else if (!setMarkerImgEvent.hideMarker) {
            mImgMarker.setVisibility(View.VISIBLE);
            mImgMarkerShadow.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe
    public void onEvent(SetMyLocationEvent setMyLocationEvent) {
        // Reruns the location lookup and its retries, which also recenters the camera and posts a
        // fresh address.
        setCurrentLocation();
    }

    /**
     * Sticky delivery applies settings posted while this fragment was not registered; removing the
     * event afterwards means each setting is applied once.
     */
    @Subscribe(sticky = true)
    public void onEvent(EventMapTaxiSettings event) {
        // The branches are checked in order. dontDraw pauses the layer. removetaxis pauses it,
        // marks the loop stopped and clears all taxi markers. Unpaused with no loop starts one.
        // Otherwise the layer is unpaused and refreshed once.
        if (event.dontDraw()) {
            mDontDrawTaxis = true;
        } else if (event.removetaxis()) {
            mDontDrawTaxis = true;
            mIsLooping = false;
            String[] keys = new String[mTaxis.size()];
            mTaxis.keySet().toArray(keys);
            for (int k = mTaxis.size() - 1; k >= 0; k--) {
                mTaxis.get(keys[k]).remove();
                mTaxis.remove(keys[k]);
            }
        } else if (!mDontDrawTaxis && !mIsLooping) {
            mDontDrawTaxis = false;
            mIsLooping = true;
            setTaxisOnMap(false);
        } else {
            mDontDrawTaxis = false;
            setTaxisOnMap(true);
        }

        EventBus.getDefault().removeStickyEvent(event);
    }

    /**
     * Polls the camera on the main thread every 100 ms while the center pin is visible, and moves
     * the pin on each change between moving and still. It complements the drag listener, which
     * only sees touches.
     */
    private class MapChangeChecker implements Runnable {
        protected long interval = 100;
        private CameraPosition oldPos;
        private boolean wasStatic;

        @Override
        public void run() {
            if (mMap != null && mImgMarker != null && mImgMarker.getVisibility() == View.VISIBLE) {
                boolean isStatic = true;
                CameraPosition currentPos = null;
                try {
                    currentPos = mMap.getCameraPosition();
                } catch (Exception e) {
                    currentPos = null;
                }

                // Still means the zoom changed by at most 0.01 and the target by at most 0.0001°
                // in both latitude and longitude since the last poll. Example: a shift of 0.0002°
                // in longitude between polls counts as moving and lifts the pin.
                if (currentPos != null && oldPos != null && currentPos.target != null && oldPos.target != null) {
                    double diffZoom = Math.abs(currentPos.zoom - oldPos.zoom);
                    double diffLong = Math.abs(currentPos.target.longitude - oldPos.target.longitude);
                    double diffLat = Math.abs(currentPos.target.latitude - oldPos.target.latitude);
                    isStatic = diffZoom <= 0.01f;
                    isStatic &= diffLong <= 0.0001;
                    isStatic &= diffLat <= 0.0001;
                }

                // Animation happens only on a change of state. The first poll has no old position,
                // counts as still, and at most lowers a pin that is already up.
                if (wasStatic != isStatic) {
                    if (isStatic) {
                        animateMarkerDown();
                    } else {
                        animateMarkerUp();
                    }
                }

                oldPos = currentPos;
                wasStatic = isStatic;
            }

            // The checker reschedules whether or not the pin was visible, and stops once onPause
            // nulls the field.
            if (mMapChangeChecker != null) {
                BackgroundExecutor.executeOnMainThread(mMapChangeChecker, interval);
            }
        }
    }
}
