package com.peldafen.passenger.fragments;

import android.location.Geocoder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.models.Address;

/**
 * Address map selection: the map starts at the given address, or at the device's location, and
 * the address under its centre is taken once the user has moved it. FragmentAddressMapSelectionOnMapReady
 * and the listeners beside it do the work.
 */
public class FragmentAddressMapSelection extends BaseFragment {
    private static final String ARG_ADDRESS = "address";
    GoogleMap googleMap;
    Address mAddress;
    /**
     * Set 500 ms after the map is ready; camera idles before that are the screen's own moves.
     */
    boolean activityLoaded;
    boolean mMapMoved;
    Geocoder mGeocoder;
    private MapView mMapView;

    public static FragmentAddressMapSelection newInstance(Address address) {
        FragmentAddressMapSelection fragment = new FragmentAddressMapSelection();
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARG_ADDRESS, address);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGeocoder = new Geocoder(requireContext());
        if (getArguments() != null) {
            mAddress = (Address) getArguments().getSerializable(ARG_ADDRESS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_address_map_selection, container, false);
        if (mAddress != null) {
            ((TextView) rootView.findViewById(R.id.address_text)).setText(mAddress.getAddress());
        }
        mMapView = rootView.findViewById(R.id.address_map);
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(new FragmentAddressMapSelectionOnMapReady(this));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }
}
