/*
 * Tests the map screen after login, with the device placed on Via Toledo. The tests cover centring
 * the camera, showing the geocoded address in the info window, moving the camera with a finger
 * drag and with the search box, and the not-found dialog. They also check coverage when requesting
 * a taxi, behaviour with no position fix or no network, and when the rate prompt appears. Expected
 * addresses come from Geocoder with the Italian locale, matching the info window's text. drag
 * turns a target coordinate into raw touch events through the map's current zoom.
 */
package com.teldedex.taxinapoli;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.teldedex.taxinapoli.classes.config.ConfigBase;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 360 by 640 dp at xhdpi gives a 720 by 1280 px screen, so the drag maths in pixels runs on a
 * fixed view size.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MapTest extends TaxiTestCase {

    // A point on Via Toledo, and one on Via Medina about 350 m to its south-east.
    static final double TOLEDO_LAT = 40.8420, TOLEDO_LNG = 14.2494;
    static final double MEDINA_LAT = 40.8410, MEDINA_LNG = 14.2534;

    @Test
    public void mapCentresOnTheDeviceDragShowsTheNewAddressAndSearchMovesTheCamera() throws Exception {
        MapActivity map = loginToMapAt(TOLEDO_LAT, TOLEDO_LNG);
        GoogleMap googleMap = googleMap(map, R.id.map_gmaps_mainMap);
        // The camera sits exactly on the device fix, within 1e-9 degrees.
        assertEquals(TOLEDO_LAT, googleMap.getCameraPosition().target.latitude, 1e-9);
        assertEquals(TOLEDO_LNG, googleMap.getCameraPosition().target.longitude, 1e-9);
        assertEquals(addressAt(TOLEDO_LAT, TOLEDO_LNG), infoWindowText(googleMap));
        // Exactly one user-location pin is drawn.
        assertEquals(1, BookingTest.pins(googleMap, R.drawable.ic_location_user));

        drag(map, googleMap, MEDINA_LAT, MEDINA_LNG);
        idleUntil("address after the drag", () -> infoWindowText(googleMap).startsWith("Via Medina"));
        LatLng target = googleMap.getCameraPosition().target;
        // The drag lands within 1e-4 degrees, about 11 m of latitude, because the offsets pass
        // through float pixels.
        assertEquals(MEDINA_LAT, target.latitude, 1e-4);
        assertEquals(MEDINA_LNG, target.longitude, 1e-4);
        // The address shown belongs to where the camera actually stopped, not to the exact Via
        // Medina point.
        assertEquals(addressAt(target.latitude, target.longitude), infoWindowText(googleMap));

        type(map, R.id.map_editText_search, "Piazza Garibaldi 70, Napoli");
        click(map, R.id.map_button_search);
        // The expected position comes from a Geocoder lookup of the same text.
        Address found = new Geocoder(app, Locale.ITALY).getFromLocationName("Piazza Garibaldi 70, Napoli", 1).get(0);
        idleUntil("address of the search", () -> infoWindowText(googleMap).startsWith("Piazza Garibaldi"));
        assertEquals(found.getLatitude(), googleMap.getCameraPosition().target.latitude, 1e-9);
        assertEquals(found.getLongitude(), googleMap.getCameraPosition().target.longitude, 1e-9);

        type(map, R.id.map_editText_search, "Via che non esiste");
        click(map, R.id.map_button_search);
        idleUntil("not found", () -> dialogShows("Indirizzo non trovato. Puoi riprovare includendo più dettagli come denominazione, comune, provincia, civico, etc."));
        // A failed search leaves the camera on the last address that was found.
        assertEquals(found.getLatitude(), googleMap.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void requestChecksCoverageCoveredPartlyCoveredAndNotCovered() {
        MapActivity map = loginToMapAt(TOLEDO_LAT, TOLEDO_LNG);
        GoogleMap googleMap = googleMap(map, R.id.map_gmaps_mainMap);

        click(map, R.id.map_button_request);
        SummaryActivity summary = follow(SummaryActivity.class);
        // The summary's address button shows only the street.
        assertEquals("Via Toledo", text(summary, R.id.summary_button_address));
        click(summary, R.id.summary_button_address);
        assertTrue(summary.isFinishing());
        comeBack(map);

        // Salerno lies outside the zone and is refused outright.
        searchAndRequest(map, googleMap, "Lungomare Trieste, Salerno");
        idleUntil("not covered", () -> dialogShows("Zona non coperta"));

        searchAndRequest(map, googleMap, "Corso della Repubblica, Pozzuoli");
        // Pozzuoli is partly covered: the user is asked to confirm, and the summary then shows the
        // city on its own line.
        idleUntil("partly covered", () -> dialogShows("Il taxi parte da Pozzuoli. Vuoi procedere comunque?"));
        press(DialogInterface.BUTTON_POSITIVE);
        summary = follow(SummaryActivity.class);
        assertEquals("Corso della Repubblica", text(summary, R.id.summary_button_address));
        assertEquals("Pozzuoli", text(summary, R.id.summary_textView_city));
    }

    @Test
    public void mapSaysWhenThereIsNoPositionFixOrNoConnection() {
        // The permissions are granted, but no fix ever arrives, so the map gives up and stays on
        // ConfigBase.START.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        loginByEmail("mario.rossi@example.com", "password1");
        MapActivity map = follow(MapActivity.class);
        GoogleMap googleMap = googleMap(map, R.id.map_gmaps_mainMap);
        idleUntil("no position after ten tries", () -> dialogShows("Se desideri utilizzare la tua posizione attuale come punto di partenza "
                + "sarà necessario abilitare i servizi di geolocalizzazione. Puoi diminuire i tempi di attesa e migliorare la precisione "
                + "posizionandoti in uno spazio aperto."));
        assertEquals(ConfigBase.START, googleMap.getCameraPosition().target);
        press(DialogInterface.BUTTON_POSITIVE);

        // With no active network info, the search fails at once; the dialog is read without
        // waiting and the camera does not move.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        type(map, R.id.map_editText_search, "Via Medina, Napoli");
        click(map, R.id.map_button_search);
        assertEquals("Errore di comunicazione. Controlla di avere una connessione dati attiva.", dialogText());
        assertEquals(ConfigBase.START, googleMap.getCameraPosition().target);
        press(DialogInterface.BUTTON_POSITIVE);

        // A drag to a point 0.001 degrees south and 0.002 degrees east of START also ends in the
        // communication error.
        drag(map, googleMap, ConfigBase.START.latitude - 0.001, ConfigBase.START.longitude + 0.002);
        assertTrue(dialogShows("Errore di comunicazione. Controlla di avere una connessione dati attiva."));
    }

    @Test
    public void rateThisAppPromptShowsAtTheFifthLaunchOfTheMapAndNotBefore() {
        MapActivity map = loginToMapAt(TOLEDO_LAT, TOLEDO_LNG);
        for (int launch = 2; launch <= 4; launch++) {
            assertFalse("prompt before launch " + launch, ratePromptShows());
            comeBack(map);
        }
        assertFalse("prompt at launch 4", ratePromptShows());
        comeBack(map);
        assertTrue("no prompt at launch 5", ratePromptShows());
    }

    @Test
    public void rateThisAppPromptShowsADayAfterInstall() {
        // The app was installed (the library's first start) a day and a minute ago.
        app.getSharedPreferences("RateThisApp", Context.MODE_PRIVATE).edit()
                .putLong("rta_install_date", System.currentTimeMillis() - (24 * 60 + 1) * 60 * 1000L).putInt("rta_launch_times", 1).commit();
        loginToMapAt(TOLEDO_LAT, TOLEDO_LNG);
        assertTrue(ratePromptShows());
    }

    /**
     * Only a showing framework AlertDialog titled "Rate this app" counts; support-library dialogs
     * are not matched.
     */
    private static boolean ratePromptShows() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof android.app.AlertDialog
                    && "Rate this app".equals(shadowOf((android.app.AlertDialog) dialog).getTitle().toString())) {
                return true;
            }
        }
        return false;
    }

    private static void searchAndRequest(MapActivity map, GoogleMap googleMap, String place) {
        // The street is the text before the first comma; a place with no comma makes substring
        // throw.
        String street = place.substring(0, place.indexOf(','));
        type(map, R.id.map_editText_search, place);
        click(map, R.id.map_button_search);
        idleUntil("address of " + place, () -> infoWindowText(googleMap).startsWith(street));
        click(map, R.id.map_button_request);
    }

    private String addressAt(double lat, double lng) throws Exception {
        // Returns the first address line of the first reverse-geocoding result; an empty result
        // makes get(0) throw.
        return new Geocoder(app, Locale.ITALY).getFromLocation(lat, lng, 1).get(0).getAddressLine(0);
    }

    static String infoWindowText(GoogleMap googleMap) {
        View window = googleMap.getInfoWindowView();
        // Returns "" when no info window exists, so the startsWith checks inside idleUntil keep
        // waiting instead of throwing.
        return window == null ? "" : ((TextView) window).getText().toString();
    }

    /** Drags the map with one finger so that its centre moves to (lat, lng), at the stand-in map's scale. */
    static void drag(MapActivity map, GoogleMap googleMap, double lat, double lng) {
        View surface = map.getSupportFragmentManager().findFragmentById(R.id.map_gmaps_mainMap).getView();
        // 256 px per world width at zoom 0, doubling per zoom level; at zoom 15 that is 256 *
        // 32768 / 360, about 23,302 px per degree, used for both axes.
        double pixelsPerDegree = 256 * Math.pow(2, googleMap.getCameraPosition().zoom) / 360;
        LatLng from = googleMap.getCameraPosition().target;
        // The finger moves against the target: a point to the east gives a negative dx, and a
        // point to the north gives a positive dy.
        float dx = (float) (-(lng - from.longitude) * pixelsPerDegree), dy = (float) ((lat - from.latitude) * pixelsPerDegree);
        int[] origin = new int[2];
        surface.getLocationInWindow(origin);
        // The gesture starts half a drag before the view's centre, in window coordinates, so it
        // stays centred on the map.
        float x = origin[0] + surface.getWidth() / 2f - dx / 2, y = origin[1] + surface.getHeight() / 2f - dy / 2;
        long down = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            // Ten moves 16 ms apart, the last already at the full offset, then the UP at 200 ms.
            map.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 16, MotionEvent.ACTION_MOVE, x + dx * step / 10, y + dy * step / 10, 0));
        }
        map.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }
}
