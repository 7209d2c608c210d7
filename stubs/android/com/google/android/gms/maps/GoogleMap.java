// Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap (play-services-maps only runs with
// the Google Play services app, which the JVM has not). The camera, markers and polylines are kept
// in memory. The map view is a plain surface: drags move the camera (a fixed pixels-per-degree
// scale at each zoom), taps are map clicks, the info window is shown over its marker. "My location"
// comes from Android's LocationManager. Callbacks are posted to the main looper, never run inside
// the call that caused them.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Never checks the calling thread, unlike Google Maps, which throws IllegalStateException when a
 * map is used off the main thread.
 */
public final class GoogleMap {

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private static final int BACKGROUND = 0xFFE9E5DC;
    private static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;
    private static final int PIN_HEIGHT_DP = 40;
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context context;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private Surface surface;
    private OnMapClickListener mapClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMyLocationChangeListener myLocationListener;
    private OnCameraChangeListener cameraChangeListener;
    private Marker infoWindowMarker;
    private View infoWindowView;
    private LocationListener locationFeed;
    private Location myLocation;

    GoogleMap(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The map view for SupportMapFragment.onCreateView. */
    View createView(Context context) {
        surface = new Surface(context);
        if (infoWindowView != null) {
            attachInfoWindow();
        }
        return surface;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds == null) {
            setCamera(update.target, Float.isNaN(update.zoom) ? camera.zoom : update.zoom);
            return;
        }
        // If the surface is not laid out yet, width() and height() fall back to the screen size,
        // whereas Google Maps throws IllegalStateException for a bounds update with padding on an
        // unmeasured map.
        LatLngBounds bounds = update.bounds;
        double spanLat = Math.max(bounds.northeast.latitude - bounds.southwest.latitude, 1e-9);
        double spanLng = Math.max(bounds.northeast.longitude - bounds.southwest.longitude, 1e-9);
        // A padding that would leave less than half the view is cut down (the real map throws).
        double padding = Math.min(update.padding, Math.min(width(), height()) / 4.0);
        double fitWidth = width() - 2 * padding, fitHeight = height() - 2 * padding;
        double pixelsPerDegree = Math.min(fitWidth / spanLng, fitHeight / spanLat);
        setCamera(new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2),
                (float) (Math.log(pixelsPerDegree * 360 / 256) / Math.log(2)));
    }

    public void snapshot(final SnapshotReadyCallback callback) {
        main.post(() -> {
            // The bitmap holds only the background and any info window, with none of the tiles,
            // markers or polylines a Google Maps snapshot shows.
            Bitmap bitmap = Bitmap.createBitmap(width(), height(), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(BACKGROUND);
            if (surface != null && surface.getWidth() > 0 && surface.getHeight() > 0) {
                surface.draw(new Canvas(bitmap));
            }
            callback.onSnapshotReady(bitmap);
        });
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        // A marker with a null position is accepted here, while Google Maps refuses one without a
        // position.
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        return polyline;
    }

    /** Listens to the GPS and network providers; fixes reach getMyLocation and the listener posted. */
    public void setMyLocationEnabled(boolean enabled) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (enabled && locationFeed == null) {
            locationFeed = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    deliverLocation(this, location);
                }
            };
            Location lastKnown = null;
            for (String provider : PROVIDERS) {
                if (manager.getAllProviders().contains(provider)) {
                    Location location = manager.getLastKnownLocation(provider);
                    if (location != null && (lastKnown == null || location.getTime() > lastKnown.getTime())) {
                        lastKnown = location;
                    }
                    manager.requestLocationUpdates(provider, 1000, 0, locationFeed, Looper.getMainLooper());
                }
            }
            if (lastKnown != null) {
                deliverLocation(locationFeed, lastKnown);
            }
        } else if (!enabled && locationFeed != null) {
            manager.removeUpdates(locationFeed);
            locationFeed = null;
            myLocation = null;
        }
    }

    public Location getMyLocation() {
        return myLocation;
    }

    // Called by the stand-in Marker (not in the real API).

    public void showInfoWindow(Marker marker) {
        View view = null;
        if (infoWindowAdapter != null) {
            view = infoWindowAdapter.getInfoWindow(marker);
            if (view == null) {
                view = infoWindowAdapter.getInfoContents(marker);
            }
        }
        removeInfoWindow();
        if (view != null) {
            infoWindowMarker = marker;
            infoWindowView = view;
            attachInfoWindow();
        }
    }

    public void hideInfoWindow(Marker marker) {
        if (marker == infoWindowMarker) {
            removeInfoWindow();
        }
    }

    public void markerMoved(Marker marker) {
        if (marker == infoWindowMarker && surface != null) {
            surface.requestLayout();
        }
    }

    // For tests.

    public List<Marker> getMarkers() {
        return markers;
    }

    public List<Polyline> getPolylines() {
        return polylines;
    }

    /** The View shown as the info window, or null when none is shown. */
    public View getInfoWindowView() {
        return infoWindowView;
    }

    private void setCamera(LatLng target, float zoom) {
        camera = new CameraPosition(target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
        if (surface != null) {
            surface.requestLayout();
        }
        fireCameraChange();
    }

    private void fireCameraChange() {
        final CameraPosition position = camera;
        main.post(() -> {
            if (cameraChangeListener != null) {
                cameraChangeListener.onCameraChange(position);
            }
        });
    }

    private void deliverLocation(final LocationListener feed, final Location location) {
        main.post(() -> {
            if (feed == locationFeed) {
                myLocation = location;
                if (myLocationListener != null) {
                    myLocationListener.onMyLocationChange(location);
                }
            }
        });
    }

    private void attachInfoWindow() {
        if (infoWindowView.getParent() instanceof ViewGroup) {
            ((ViewGroup) infoWindowView.getParent()).removeView(infoWindowView);
        }
        if (surface != null) {
            // The adapter's view is added live and laid out over the marker, whereas Google Maps
            // draws it once as an image, so later changes to the view show here but not there.
            surface.addView(infoWindowView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private void removeInfoWindow() {
        if (infoWindowView != null && surface != null && infoWindowView.getParent() == surface) {
            surface.removeView(infoWindowView);
        }
        infoWindowView = null;
        infoWindowMarker = null;
    }

    private int width() {
        return surface != null && surface.getWidth() > 0 ? surface.getWidth() : Math.max(1, metrics().widthPixels);
    }

    private int height() {
        return surface != null && surface.getHeight() > 0 ? surface.getHeight() : Math.max(1, metrics().heightPixels);
    }

    private DisplayMetrics metrics() {
        return context.getResources().getDisplayMetrics();
    }

    /**
     * One scale serves latitude and longitude alike, 256 * 2^zoom / 360 pixels a degree (about
     * 2.84 at zoom 2), while Google Maps uses the Mercator projection, where a degree of latitude
     * takes more pixels away from the equator.
     */
    private double pixelsPerDegree() {
        return 256 * Math.pow(2, camera.zoom) / 360;
    }

    /** The map view: a plain background, the info window over its marker, drags and taps. */
    private final class Surface extends FrameLayout {
        private final int touchSlop;
        private float downX, downY, lastX, lastY;
        private boolean dragging;

        Surface(Context context) {
            super(context);
            setBackgroundColor(BACKGROUND);
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            if (infoWindowView != null && infoWindowView.getParent() == this) {
                LatLng position = infoWindowMarker.getPosition();
                int x = (int) Math.round(getWidth() / 2.0 + (position.longitude - camera.target.longitude) * pixelsPerDegree());
                int y = (int) Math.round(getHeight() / 2.0 - (position.latitude - camera.target.latitude) * pixelsPerDegree())
                        - (int) (PIN_HEIGHT_DP * getResources().getDisplayMetrics().density);
                int w = infoWindowView.getMeasuredWidth(), h = infoWindowView.getMeasuredHeight();
                infoWindowView.layout(x - w / 2, y - h, x - w / 2 + w, y);
            }
        }

        /**
         * Only one-finger drags and taps are handled, with no pinch, rotation or double-tap zoom
         * as in Google Maps.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (!uiSettings.gesturesEnabled) {
                return false;
            }
            float x = event.getX(), y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = lastX = x;
                    downY = lastY = y;
                    dragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    dragging |= Math.hypot(x - downX, y - downY) > touchSlop;
                    if (dragging) {
                        camera = new CameraPosition(new LatLng(camera.target.latitude + (y - lastY) / pixelsPerDegree(),
                                camera.target.longitude - (x - lastX) / pixelsPerDegree()), camera.zoom);
                        lastX = x;
                        lastY = y;
                        requestLayout();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (dragging) {
                        fireCameraChange();
                    } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        final LatLng point = new LatLng(camera.target.latitude - (y - getHeight() / 2.0) / pixelsPerDegree(),
                                camera.target.longitude + (x - getWidth() / 2.0) / pixelsPerDegree());
                        main.post(() -> {
                            if (mapClickListener != null) {
                                mapClickListener.onMapClick(point);
                            }
                        });
                    }
                    dragging = false;
                    break;
            }
            return true;
        }
    }
}
