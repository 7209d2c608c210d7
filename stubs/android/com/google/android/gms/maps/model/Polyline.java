// Stand-in for Google Maps' com.google.android.gms.maps.model.Polyline: its points kept in memory,
// in the stand-in GoogleMap's list of polylines until removed.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final GoogleMap map;
    private List<LatLng> points;

    /** Made by the stand-in GoogleMap.addPolyline (the real constructor is internal). */
    public Polyline(GoogleMap map, PolylineOptions options) {
        this.map = map;
        this.points = new ArrayList<>(options.getPoints());
    }

    public void remove() {
        map.getPolylines().remove(this);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    /** For tests: the current points. */
    public List<LatLng> getPoints() {
        return points;
    }
}
