// Stand-in for Google Play services Maps: the map's gesture and control switches. The stand-in
// draws no controls, so the switches change nothing.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setIndoorLevelPickerEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }
}
