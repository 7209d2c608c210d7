// Stand-in for Google Maps' com.google.android.gms.maps.SupportMapFragment: a support Fragment
// (inflatable from a <fragment> tag) whose view is the stand-in GoogleMap's plain surface.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return map(inflater.getContext()).createView(inflater.getContext());
    }

    /** Posts onMapReady to the main looper (dropped if the fragment has neither map nor context). */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (map != null || getContext() != null) {
                callback.onMapReady(map(getContext()));
            }
        });
    }

    private GoogleMap map(Context context) {
        if (map == null) {
            map = new GoogleMap(context);
        }
        return map;
    }
}
