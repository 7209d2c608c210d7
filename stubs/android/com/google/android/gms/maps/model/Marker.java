// Stand-in for Google Maps' com.google.android.gms.maps.model.Marker: a position and icon kept in
// memory; the info window is shown by the stand-in GoogleMap.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final BitmapDescriptor icon;
    private LatLng position;

    /** Made by the stand-in GoogleMap.addMarker (the real constructor is internal). */
    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.getPosition();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        map.markerMoved(this);
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        map.hideInfoWindow(this);
    }

    /** For tests: the icon given in MarkerOptions. */
    public BitmapDescriptor getIcon() {
        return icon;
    }
}
