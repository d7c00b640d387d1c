package com.peldafen.passenger.events;

import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

/**
 * The route's lines, one per step; empty when no route was found.
 */
public class AddPolyLineEvent {
    public List<PolylineOptions> mLineList;

    public AddPolyLineEvent(List<PolylineOptions> lineList) {
        mLineList = lineList;
    }
}
