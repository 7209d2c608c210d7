// Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdate: an opaque camera move, applied
// by the stand-in GoogleMap.moveCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;               // NaN: keep the current zoom
    final LatLngBounds bounds;      // non-null: fit these bounds, target and zoom unused
    final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
