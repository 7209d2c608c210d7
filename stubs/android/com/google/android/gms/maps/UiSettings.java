// Stand-in for Google Maps' com.google.android.gms.maps.UiSettings: only the gesture switch, which
// the stand-in map view honours.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean gesturesEnabled = true;

    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        gesturesEnabled = enabled;
    }
}
