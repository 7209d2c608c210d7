/*
 * Robolectric tests that take a ride from the map's request button through the summary, the
 * options screen and the date and time pickers to the live screen and the taxi map. They check
 * both what the screens show and what the server recorded. Most tests reach the summary through
 * summaryAtToledo and send an immediate request with sendRequest, then wait with idleUntil for
 * each step that the server's replies drive. Checks on the stored ride read lastRide, and map
 * checks use pinAt, pins and near on the screen's GoogleMap. One test counts server calls across a
 * pause and resume to show that each screen keeps a single poll.
 */
package com.teldedex.taxinapoli;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import com.teldedex.taxinapoli.classes.database.Database;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BookingTest extends TaxiTestCase {

    /**
     * Account whose rides and addresses the server is queried for.
     */
    static final String MARIO = "mario.rossi@example.com";

    /**
     * Walks the whole summary: a number with a slash is refused, an option is picked, a past date
     * is ignored, a future time is set, and the address is made a favourite. The sent reservation
     * is then checked on the server.
     */
    @Test
    public void summaryChecksTheNumberTakesOptionsDateAndFavouriteAndSendsTheReservation() {
        SummaryActivity summary = summaryAtToledo();

        // '12/A' is refused with a dialog; '12' is accepted afterwards.
        type(summary, R.id.summary_editText_streetnumber, "12/A");
        click(summary, R.id.summary_button_confirm);
        assertEquals("E' necessario inserire un numero civico valido prima di proseguire.", dialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        type(summary, R.id.summary_editText_streetnumber, "12");
        type(summary, R.id.summary_editText_annotations, "Citofono Rossi");

        click(summary, R.id.summary_button_options);
        OptionsActivity options = follow(OptionsActivity.class);
        chooseOption(options, "Bagagli", "Bagagli voluminosi");
        click(options, R.id.options_button_done);
        // Done closes the options screen, and the summary's options button then reads 'group:
        // option'.
        assertTrue(options.isFinishing());
        comeBack(summary);
        assertEquals("Bagagli: Bagagli voluminosi", text(summary, R.id.summary_button_options));

        Calendar yesterday = Calendar.getInstance(), tomorrow = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // A date before today is not taken, so the buttons still read 'Oggi' and 'Adesso'.
        chooseDate(summary, yesterday);
        assertEquals("Oggi", text(summary, R.id.summary_button_date));
        assertEquals("Adesso", text(summary, R.id.summary_button_time));
        chooseDate(summary, tomorrow);
        click(summary, R.id.summary_button_time);
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // With tomorrow chosen, confirming the picker makes the buttons show the date as
        // dd/MM/yyyy and the time as 10:30.
        timePicker.updateTime(10, 30);
        press(DialogInterface.BUTTON_POSITIVE);
        String day = new SimpleDateFormat("dd/MM/yyyy").format(tomorrow.getTime());
        assertEquals(day, text(summary, R.id.summary_button_date));
        assertEquals("10:30", text(summary, R.id.summary_button_time));

        click(summary, R.id.summary_checkedTextView_favorite);
        assertTrue(((CheckedTextView) summary.findViewById(R.id.summary_checkedTextView_favorite)).isChecked());

        click(summary, R.id.summary_button_confirm);
        assertEquals("Riepilogo Prenotazione", title(ShadowDialog.getLatestDialog()));
        // The confirmation repeats the address, the date and time, the notes and the options, with
        // a blank line between blocks.
        assertEquals("Indirizzo: Via Toledo, 12, Napoli\n\nPrenotazione per il " + day + " alle 10:30\n\nNote:\nCitofono Rossi\n\n"
                + "Accessori:\nBagagli: Bagagli voluminosi\n\nProcedere con l'invio?", dialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        RealtimeActivity realtime = follow(RealtimeActivity.class);
        // A future date makes this a reservation, so the live screen's third step ends on
        // 'Prenotazione confermata'.
        idleUntil("reservation confirmed", () -> "Prenotazione confermata".equals(text(realtime, R.id.realtime_textView_step3)));
        assertTrue(text(realtime, R.id.realtime_textView_info).startsWith("La tua prenotazione è stata presa in carico."));

        Map<String, Object> ride = lastRide();
        // 'P' marks a reservation in the server's record.
        assertEquals("P", ride.get("var_richiestatipo"));
        assertEquals("P" + ride.get("int_richiestaid"), ride.get("var_richiestacorsaid")); // accepted when the live screen asked for it
        assertEquals("Via Toledo", ride.get("var_richiestaindirizzostrada"));
        assertEquals("12", ride.get("var_richiestaindirizzonumero"));
        assertEquals("Citofono Rossi", ride.get("var_richiestaindirizzonote"));
        // int_richiestadata is in seconds; times 1000, it must format back to the chosen day at
        // 10:30.
        assertEquals(day + " 10:30", new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(1000 * (Long) ride.get("int_richiestadata"))));
        // The options are stored as JSON text that holds the chosen option's description.
        assertTrue(String.valueOf(ride.get("var_richiestaopzioni")).contains("\"TXDesAppCliente\":\"Bagagli voluminosi\""));

        realtime.onOptionsItemSelected(new RoboMenuItem(R.id.realtime_action_addresses));
        AddressesActivity addresses = follow(AddressesActivity.class);
        // The favourite flag saved the address, so it now appears in the book as 'Via Toledo, 12,
        // Napoli'.
        idleUntil("address book", () -> AddressesTest.titles(addresses).contains("Via Toledo, 12, Napoli"));
    }

    @Test
    public void liveScreenShowsTheStepsUpToTheTaxiAndCancellingEndsTheRide() {
        RealtimeActivity realtime = sendRequest(summaryAtToledo());
        // The live screen moves through three steps as the server's replies advance the ride. Step
        // 1 spins while the request is processed. A tick and step 2's spinner follow acceptance.
        // Step 3 and the taxi button appear once a taxi is assigned.
        idleUntil("processing", () -> shows(realtime, R.id.realtime_layout_step1) && shows(realtime, R.id.realtime_progressBar_step1)
                && !shows(realtime, R.id.realtime_layout_step2));
        assertTrue(shows(realtime, R.id.realtime_button_discard));
        idleUntil("accepted", () -> shows(realtime, R.id.realtime_imageView_step1) && shows(realtime, R.id.realtime_progressBar_step2));
        assertTrue(!shows(realtime, R.id.realtime_layout_step3) && !shows(realtime, R.id.realtime_button_taxi));
        idleUntil("taxi assigned", () -> shows(realtime, R.id.realtime_button_taxi));
        Map<String, Object> ride = lastRide();
        assertTrue(shows(realtime, R.id.realtime_imageView_step2) && shows(realtime, R.id.realtime_layout_step3));
        assertEquals("Richiesta confermata", text(realtime, R.id.realtime_textView_step3));
        // The info text is built from the ride's taxi code, arrival minutes and ride code as
        // stored on the server.
        assertEquals("Ti è stato assegnato il taxi con sigla: " + ride.get("var_richiestasiglataxi") + "\nArriva in: "
                + ride.get("int_richiestatempoarrivo") + " minuti\nCodice corsa: " + ride.get("var_richiestacorsaid"),
                text(realtime, R.id.realtime_textView_info).trim());

        click(realtime, R.id.realtime_button_discard);
        assertEquals("Sei sicuro di voler annullare questa corsa?", dialogText());
        // Confirming sends the cancellation. The server marks the ride ANNULLATA, and a later sync
        // shows the outcome with its reason.
        press(DialogInterface.BUTTON_POSITIVE);
        idleUntil("cancel confirmed", () -> dialogShows("Richiesta di annullamento inviata correttamente. "
                + "Rimani in questa sezione per conoscere in tempo reale lo stato di lavorazione."));
        assertEquals("ANNULLATA", lastRide().get("var_richiestasiglataxiannullata"));
        idleUntil("outcome", () -> "Esito richiesta".equals(text(realtime, R.id.realtime_textView_step3)));
        assertTrue(text(realtime, R.id.realtime_textView_info).contains("Questa richiesta non è stata evasa.\nMotivo: Annullata dal cliente"));
        // After a cancelled ride, neither the cancel button nor the taxi button is offered.
        assertTrue(!shows(realtime, R.id.realtime_button_discard) && !shows(realtime, R.id.realtime_button_taxi));
    }

    @Test
    public void followingTheTaxiShowsItsPinThePickUpAndTheRoute() {
        RealtimeActivity realtime = sendRequest(summaryAtToledo());
        idleUntil("taxi assigned", () -> shows(realtime, R.id.realtime_button_taxi));
        click(realtime, R.id.realtime_button_taxi);
        GPSTaxiActivity gps = follow(GPSTaxiActivity.class);
        GoogleMap map = googleMap(gps, R.id.gpstaxi_gmaps_mainMap);
        Map<String, Object> ride = lastRide();
        LatLng pickUp = new LatLng((Double) ride.get("dbl_richiestaindirizzolatitudine"), (Double) ride.get("dbl_richiestaindirizzolongitudine"));
        // The pick-up stored for the ride must match Via Toledo to within 1e-9 degrees.
        assertTrue(near(pickUp, new LatLng(MapTest.TOLEDO_LAT, MapTest.TOLEDO_LNG), 1e-9));

        // The stand-in taxi comes 30% closer at each position asked for: the live screen's check, then this screen's polls.
        for (double offset : new double[] { 0.015 * 0.7, 0.015 * 0.7 * 0.7 }) {
            // Offsets of 0.0105 and then 0.00735 degrees put the taxi north and west of the
            // pick-up, closer each time.
            LatLng taxi = new LatLng(pickUp.latitude + offset, pickUp.longitude - offset);
            // Waits until the taxi pin sits at that spot and the single route starts there, within
            // 1e-5 degrees.
            idleUntil("taxi pin and route", () -> pinAt(map, R.drawable.ic_location_taxi, taxi) && map.getPolylines().size() == 1
                    && near(map.getPolylines().get(0).getPoints().get(0), taxi, 1e-5));
            assertTrue(pinAt(map, R.drawable.ic_location_user, pickUp));
            assertEquals(1, pins(map, R.drawable.ic_location_taxi));
            assertEquals(1, pins(map, R.drawable.ic_location_user));
            List<LatLng> route = map.getPolylines().get(0).getPoints();
            // The route has more than its two end points and finishes at the pick-up.
            assertTrue(route.size() > 2 && near(route.get(route.size() - 1), pickUp, 1e-5));
        }

        assertTrue(shows(gps, R.id.gpstaxi_button_discard));
        click(gps, R.id.gpstaxi_button_discard);
        // Confirming the cancel on the taxi map shows that screen's own message, and after OK the
        // screen closes.
        press(DialogInterface.BUTTON_POSITIVE);
        idleUntil("cancel confirmed", () -> dialogShows("Richiesta di annullamento inviata correttamente. Riceverai una notifica a breve"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(gps.isFinishing());
        assertEquals("ANNULLATA", lastRide().get("var_richiestasiglataxiannullata"));
    }

    @Test
    public void aQuickPauseAndResumeKeepsASinglePollOnTheLiveScreenAndTheTaxiMap() {
        RealtimeActivity realtime = sendRequest(summaryAtToledo());
        idleUntil("taxi assigned", () -> shows(realtime, R.id.realtime_button_taxi));
        leave(realtime);
        comeBack(realtime);
        int syncs = server.calls("sync");
        idleFor(10000); // five polls 2 s apart
        // Five polls in 10 s, plus one more allowed for a poll already due when the count was
        // taken.
        assertTrue(server.calls("sync") - syncs <= 6);

        click(realtime, R.id.realtime_button_taxi);
        GPSTaxiActivity gps = follow(GPSTaxiActivity.class);
        idleFor(1000);
        leave(gps);
        comeBack(gps);
        int fixes = server.calls("taxigps");
        idleFor(16500); // two polls 8 s apart
        // Two polls in the window plus one spare, so at most three.
        assertTrue(server.calls("taxigps") - fixes <= 3);
    }

    @Test
    public void aGroupWhoseDefaultIsNoneOfItsOptionsStillOffersThem() throws Exception {
        MapActivity map = loginToMapAt(MapTest.TOLEDO_LAT, MapTest.TOLEDO_LNG);
        Database.storage(app).saveOptionsAndGroups(new JSONArray().put(new JSONObject().put("IDCaratCorseGruppo", 4)
                .put("TXDescrizione", "Seggiolino").put("ValDefault", 49).put("Ret_ListOptionsByGroupID", new JSONArray()
                        .put(new JSONObject().put("IDCaratCorsa", 40).put("TXDesAppCliente", "Nessun seggiolino"))
                        .put(new JSONObject().put("IDCaratCorsa", 41).put("TXDesAppCliente", "Seggiolino per bambini")))));
        click(map, R.id.map_button_request);
        SummaryActivity summary = follow(SummaryActivity.class);
        click(summary, R.id.summary_button_options);
        OptionsActivity options = follow(OptionsActivity.class);
        chooseOption(options, "Seggiolino", "Seggiolino per bambini");
        click(options, R.id.options_button_done);
        comeBack(summary);
        assertEquals("Seggiolino: Seggiolino per bambini", text(summary, R.id.summary_button_options));
    }

    /** Confirms an immediate request on the summary and follows it to the live screen. */
    RealtimeActivity sendRequest(SummaryActivity summary) {
        click(summary, R.id.summary_button_confirm);
        assertEquals("Riepilogo Richiesta", title(ShadowDialog.getLatestDialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        return follow(RealtimeActivity.class);
    }

    /**
     * Matches a marker by its icon's resource id and by its position within the tolerance.
     */
    static boolean pinAt(GoogleMap map, int icon, LatLng position) {
        for (Marker marker : map.getMarkers()) {
            if (marker.getIcon().getResourceId() == icon && near(marker.getPosition(), position, 1e-9)) {
                return true;
            }
        }
        return false;
    }

    static long pins(GoogleMap map, int icon) {
        // Counts the markers with that icon, so the taxi map is shown to keep exactly one pin per
        // role as positions change.
        return map.getMarkers().stream().filter(marker -> marker.getIcon().getResourceId() == icon).count();
    }

    /**
     * Compares each axis on its own, so a tolerance of 1e-5 allows that many degrees of latitude
     * and of longitude; it is not a distance.
     */
    static boolean near(LatLng a, LatLng b, double tolerance) {
        return Math.abs(a.latitude - b.latitude) <= tolerance && Math.abs(a.longitude - b.longitude) <= tolerance;
    }

    static boolean shows(android.app.Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** From the map centred on Via Toledo, the request button (a covered address) opens the summary. */
    SummaryActivity summaryAtToledo() {
        MapActivity map = loginToMapAt(MapTest.TOLEDO_LAT, MapTest.TOLEDO_LNG);
        click(map, R.id.map_button_request);
        return follow(SummaryActivity.class);
    }

    static void chooseDate(SummaryActivity summary, Calendar day) {
        // Calendar months are zero-based, as DatePickerDialog expects, so the values pass straight
        // through.
        click(summary, R.id.summary_button_date);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        press(DialogInterface.BUTTON_POSITIVE);
    }

    static void chooseOption(OptionsActivity options, String group, String option) {
        LinearLayout groups = options.findViewById(R.id.options_layout_groups);
        for (int g = 0; g < groups.getChildCount(); g++) {
            View layout = groups.getChildAt(g);
            // A group is found by its header text and then the option by its row text. Each row is
            // built with getView, so it need not be on screen.
            if (group.equals(((TextView) layout.findViewById(R.id.layout_group_textView_header)).getText().toString())) {
                ListView list = layout.findViewById(R.id.layout_group_listView_groups);
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    View row = list.getAdapter().getView(i, null, list);
                    if (option.equals(((TextView) row).getText().toString())) {
                        list.performItemClick(row, i, list.getAdapter().getItemId(i));
                        return;
                    }
                }
            }
        }
        // Reached only when no group and option match the given texts.
        throw new AssertionError("no option " + group + ": " + option);
    }

    static Map<String, Object> lastRide() {
        List<Map<String, Object>> rides = server.rides(MARIO);
        // The newest ride is taken to be the last one the server lists; with no rides, get(-1)
        // throws.
        return rides.get(rides.size() - 1);
    }

    static String title(Dialog dialog) {
        // AppCompat alert dialogs keep their title in the alertTitle view.
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }
}
