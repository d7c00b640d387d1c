package com.peldafen.passenger.events;

/**
 * Changes the centre pin's image, or hides or shows the pin when no image is given.
 */
public class SetMarkerImgEvent {
    public Integer resId;
    public boolean hideMarker;

    public SetMarkerImgEvent(Integer resId) {
        this.resId = resId;
    }

    public SetMarkerImgEvent(boolean hideMarker) {
        this.hideMarker = hideMarker;
    }
}
