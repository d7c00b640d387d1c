package com.peldafen.passenger.events;

/**
 * Tells the map how to draw taxis. With neither flag the map updates them: it starts its poll
 * loop, or updates once when the loop runs.
 */
public class EventMapTaxiSettings {
    private final boolean dontDraw;
    private final boolean removeTaxis;

    public EventMapTaxiSettings(boolean dontDraw, boolean removeTaxis) {
        this.dontDraw = dontDraw;
        this.removeTaxis = removeTaxis;
    }

    public boolean dontDraw() {
        return dontDraw;
    }

    public boolean removetaxis() {
        return removeTaxis;
    }
}
