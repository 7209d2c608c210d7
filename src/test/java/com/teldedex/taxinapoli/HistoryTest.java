/*
 * Tests the ride history: the list with coloured badges, the filter dialog, pull-to-refresh, the
 * notification badge count, a ride's detail, logging out, following and cancelling a live ride,
 * and rating a finished one. Expected values come from the test server's ride records, which ride,
 * count and position match against the list by field value and by int_richiestaid. marioHistory
 * and openDetail are the usual route in: log in, open the history from the map menu, wait for the
 * adapter, then tap the ride's row. States that depend on a server reply are waited for with
 * idleUntil before they are asserted.
 */
package com.teldedex.taxinapoli;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.RatingBar;

import com.google.android.gms.maps.GoogleMap;
import com.teldedex.taxinapoli.classes.database.Database;
import com.teldedex.taxinapoli.classes.network.gcm.GcmMessageListenerService;
import com.teldedex.taxinapoli.classes.network.gcm.QuickstartPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class HistoryTest extends TaxiTestCase {

    private static final String MARIO = "mario.rossi@example.com", RECEPTION = "reception@example.com";
    /**
     * Fill colours of the badge background as read by colour. In these tests GREEN marks the
     * finished ride with a taxi, RED marks cancelled rides, and YELLOW marks the pending
     * reservation and the ride still in progress.
     */
    private static final int YELLOW = 0xFFFFF176, GREEN = 0xFF81C784, RED = 0xFFE57373;

    @Test
    public void historyListsTheRidesWithBadgesFiltersRefreshesAndClearsTheBadge() {
        loginByEmail(MARIO, "password1");
        MapActivity map = follow(MapActivity.class);
        // Builds GcmMessageListenerService with Robolectric and delivers one start command whose
        // intent carries a message for section RH. That must raise the badge count to 1; opening
        // the history then sets it back to 0.
        Robolectric.buildService(GcmMessageListenerService.class, new Intent(app, GcmMessageListenerService.class)
                .putExtra("message", "Aggiornamento corsa").putExtra("section", "RH")).create().startCommand(0, 1);
        assertEquals(1, QuickstartPreferences.getBadgeCount());

        menu(map, R.id.map_action_history);
        HistoryActivity history = follow(HistoryActivity.class);
        assertEquals(0, QuickstartPreferences.getBadgeCount());
        ListView list = history.findViewById(R.id.history_listView_main);
        idleUntil("the history", () -> list.getAdapter() != null);
        // With no filter, every one of MARIO's rides on the server is listed.
        assertEquals(server.rides(MARIO).size(), list.getAdapter().getCount());
        assertRow(list, ride(MARIO, "var_richiestacorsaid", "C1001"), "R", GREEN, "Via Toledo, 156, Napoli", "NA214");
        assertRow(list, ride(MARIO, "var_richiestaindirizzostrada", "Corso Umberto I"), "R", RED, "Corso Umberto I, 20, Napoli", null);
        assertRow(list, ride(MARIO, "var_richiestacorsaid", "P1003"), "P", YELLOW, "Piazza Garibaldi, 1, Napoli", null);

        // Tapping 1a and pressing OK leaves only P rides, so each remaining badge must read P.
        filters(history, R.id.layout_filter_checkedTextView_1a);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(count(MARIO, "var_richiestatipo", "P"), list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertEquals("P", text(row(list, i), R.id.layout_request_textView_badge));
        }
        // Taking out the one type left would leave none: the dialog puts both back.
        Dialog dialog = filters(history, R.id.layout_filter_checkedTextView_1b, R.id.layout_filter_checkedTextView_2a,
                R.id.layout_filter_checkedTextView_2b);
        assertTrue(((CheckedTextView) dialog.findViewById(R.id.layout_filter_checkedTextView_1a)).isChecked());
        assertTrue(((CheckedTextView) dialog.findViewById(R.id.layout_filter_checkedTextView_1b)).isChecked());
        // Of the status boxes, 2b ends unticked. After OK only rides marked ANNULLATA remain, each
        // with a RED badge.
        assertFalse(((CheckedTextView) dialog.findViewById(R.id.layout_filter_checkedTextView_2b)).isChecked());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(count(MARIO, "var_richiestasiglataxiannullata", "ANNULLATA"), list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertEquals(RED, colour(row(list, i)));
        }

        SwipeRefreshLayout swipe = history.findViewById(R.id.history_swipeRefreshLayout);
        // The drag must start the spinner, and after the refresh the list must still hold the
        // filtered set, so the filter survives reloading.
        pullDown(swipe);
        assertTrue(swipe.isRefreshing());
        idleUntil("the refreshed history", () -> !swipe.isRefreshing());
        assertEquals(count(MARIO, "var_richiestasiglataxiannullata", "ANNULLATA"), list.getAdapter().getCount());
    }

    @Test
    public void tappingARideShowsItsDetail() {
        Map<String, Object> ride = ride(MARIO, "var_richiestacorsaid", "C1001");
        HistoryDetailActivity detail = openDetail(marioHistory(), ride);
        assertEquals("Via Toledo, 156, Napoli", text(detail, R.id.historydetail_textView_subtitle1));
        // The ride date is stored in seconds and shown in the default locale's format, with the
        // word alle before the time.
        assertEquals(new SimpleDateFormat("EE, dd MMM yyyy 'alle' HH:mm").format(new Date(((Number) ride.get("int_richiestadata")).longValue() * 1000)),
                text(detail, R.id.historydetail_textView_subtitle3));
        assertEquals("Bagagli: Bagagli voluminosi", text(detail, R.id.historydetail_textView_subtitle4));
        assertEquals("NA214", text(detail, R.id.historydetail_textView_subtitle5));
        assertEquals("Codice corsa", text(detail, R.id.historydetail_textView_title6));
        assertEquals("C1001", text(detail, R.id.historydetail_textView_subtitle6));
        assertEquals("6 minuti", text(detail, R.id.historydetail_textView_subtitle7));
        assertEquals("Corsa effettuata", text(detail, R.id.historydetail_textView_subtitle9));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.historydetail_layout_map).getVisibility());
        GoogleMap map = googleMap(detail, R.id.historydetail_gmaps_mainMap);
        // The wait looks for a marker at exactly the ride's stored pick-up coordinates, compared
        // with ==. After that, exactly one user-location pin must be on the map.
        idleUntil("the pick-up pin", () -> map.getMarkers().stream().anyMatch(marker ->
                marker.getPosition().latitude == (double) ride.get("dbl_richiestaindirizzolatitudine")
                        && marker.getPosition().longitude == (double) ride.get("dbl_richiestaindirizzolongitudine")));
        assertEquals(1, BookingTest.pins(map, R.drawable.ic_location_user));
        // Forty days on: neither cancelling nor following the taxi any more.
        assertEquals(View.GONE, detail.findViewById(R.id.historydetail_button_discard).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.historydetail_button_taxi).getVisibility());

        // The history the user came from is brought back (CLEAR_TOP | SINGLE_TOP), not made anew.
        menu(detail, R.id.historydetail_action_history);
        // getNextStartedActivity returns the intent the menu item fired, so only its target class
        // is checked here.
        assertEquals(HistoryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loggingOutLeavesNoRideOfTheUserOnTheDevice() {
        HistoryActivity history = marioHistory();
        // The ride id is read from the server copy so the same ride can be looked up in the device
        // database.
        int id = ((Number) ride(MARIO, "var_richiestacorsaid", "C1001").get("int_richiestaid")).intValue();
        // Opening the history must have stored the ride locally; after logout is confirmed, no
        // trace of it may remain under MARIO's login.
        assertFalse(Database.storage(app).historyRequest(MARIO, id).isEmpty());
        menu(history, R.id.history_action_exit);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Database.storage(app).historyRequest(MARIO, id).isEmpty());
    }

    @Test
    public void aRideInProgressIsShownLiveFollowedOnTheMapAndCancelled() {
        loginByEmail(RECEPTION, "password1");
        follow(MapActivity.class);
        SummaryFixedActivity summary = follow(SummaryFixedActivity.class);
        // Confirming with the defaults books a new immediate ride, which the later lookups take as
        // the last of RECEPTION's rides.
        click(summary, R.id.summary_fixed_button_confirm);
        press(DialogInterface.BUTTON_POSITIVE);
        RealtimeActivity realtime = follow(RealtimeActivity.class);
        idleUntil("the first status", () -> realtime.findViewById(R.id.realtime_layout_step1).getVisibility() == View.VISIBLE);
        menu(realtime, R.id.realtime_action_history);
        leave(realtime);
        HistoryActivity history = follow(HistoryActivity.class);
        List<Map<String, Object>> rides = server.rides(RECEPTION);
        Map<String, Object> ride = rides.get(rides.size() - 1);
        ListView list = history.findViewById(R.id.history_listView_main);
        idleUntil("the history", () -> list.getAdapter() != null);
        // A ride still in progress has a YELLOW badge and no taxi code yet.
        assertRow(list, ride, "R", YELLOW, "Hotel Esempio S.r.l.", null);

        HistoryDetailActivity detail = openDetail(history, ride);
        // The taxi field reads Nessuno until a taxi is assigned, and until then only cancelling is
        // offered.
        assertEquals("Nessuno", text(detail, R.id.historydetail_textView_subtitle5));
        assertEquals(ride.get("var_richiestacorsaid"), text(detail, R.id.historydetail_textView_subtitle6));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.historydetail_button_discard).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.historydetail_button_taxi).getVisibility());
        idleUntil("the taxi", () -> !"Nessuno".equals(text(detail, R.id.historydetail_textView_subtitle5)));
        // The ride is fetched again so the checks read the record after the assignment.
        // rides.size() - 1 still indexes it, because this test adds no ride in between.
        ride = server.rides(RECEPTION).get(rides.size() - 1);
        assertEquals(ride.get("var_richiestasiglataxi"), text(detail, R.id.historydetail_textView_subtitle5));
        // The arrival time is shown as the server's minutes followed by minuti.
        assertEquals(ride.get("int_richiestatempoarrivo") + " minuti", text(detail, R.id.historydetail_textView_subtitle7));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.historydetail_button_taxi).getVisibility());

        // The taxi button opens the GPS view, which also offers cancelling; Done goes back to the
        // detail.
        click(detail, R.id.historydetail_button_taxi);
        leave(detail);
        GPSTaxiActivity gps = follow(GPSTaxiActivity.class);
        assertEquals(View.VISIBLE, gps.findViewById(R.id.gpstaxi_button_discard).getVisibility());
        click(gps, R.id.gpstaxi_button_done);
        leave(gps);
        comeBack(detail);

        click(detail, R.id.historydetail_button_discard);
        assertEquals("Sei sicuro di voler annullare questa corsa?", dialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        // The cancel is acknowledged by a dialog and recorded on the server as ANNULLATA. The
        // detail then shows its cancelled state and hides both buttons.
        idleUntil("the cancel", () -> dialogShows("Richiesta di annullamento inviata correttamente. Rimani in questa sezione per conoscere in tempo reale lo stato di lavorazione."));
        assertEquals("ANNULLATA", server.rides(RECEPTION).get(rides.size() - 1).get("var_richiestasiglataxiannullata"));
        idleUntil("the cancelled ride", () -> detail.findViewById(R.id.historydetail_textView_discard).getVisibility() == View.VISIBLE);
        assertEquals("Annullata dal cliente", text(detail, R.id.historydetail_textView_subtitle9));
        assertEquals(View.GONE, detail.findViewById(R.id.historydetail_button_discard).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.historydetail_button_taxi).getVisibility());

        // Back from the detail, the history row for the same ride must have turned RED.
        detail.onBackPressed();
        leave(detail);
        comeBack(history);
        assertRow(list, ride, "R", RED, "Hotel Esempio S.r.l.", null);
    }

    @Test
    public void aFinishedRideIsRatedOnce() {
        Map<String, Object> ride = ride(MARIO, "var_richiestacorsaid", "C1001");
        HistoryDetailActivity detail = openDetail(marioHistory(), ride);
        // Before rating, the ratings panel is hidden and the rate button is shown.
        assertEquals(View.GONE, detail.findViewById(R.id.historydetail_layout_ratings).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.historydetail_button_rate).getVisibility());
        click(detail, R.id.historydetail_button_rate);
        leave(detail);
        RatingActivity rating = follow(RatingActivity.class);
        ((RatingBar) rating.findViewById(R.id.rating_ratingBar_1)).setRating(4);
        ((RatingBar) rating.findViewById(R.id.rating_ratingBar_3)).setRating(3);
        // Saving with the second bar still unset is refused with the form message, and the screen
        // stays open.
        menu(rating, R.id.rating_action_save);
        assertEquals("Per proseguire è necessario completare il form di valutazione.", dialogText());
        press(DialogInterface.BUTTON_POSITIVE);

        ((RatingBar) rating.findViewById(R.id.rating_ratingBar_2)).setRating(5);
        // The checkbox is recorded on the server as int_richiestatassistasgradito 1.
        click(rating, R.id.rating_checkedTextView_1);
        type(rating, R.id.rating_editText_1, "Autista puntuale");
        menu(rating, R.id.rating_action_save);
        idleUntil("the rating saved", rating::isFinishing);
        ride = ride(MARIO, "var_richiestacorsaid", "C1001");
        // Bar 1 lands in flt_richiestavalutazionecorsa, bar 2 in flt_richiestavalutazionetassista
        // and bar 3 in flt_richiestavalutazioneservizio, as the values 4, 5 and 3 show.
        assertEquals(4.0, ((Number) ride.get("flt_richiestavalutazionecorsa")).doubleValue(), 0);
        assertEquals(5.0, ((Number) ride.get("flt_richiestavalutazionetassista")).doubleValue(), 0);
        assertEquals(3.0, ((Number) ride.get("flt_richiestavalutazioneservizio")).doubleValue(), 0);
        assertEquals(1, ride.get("int_richiestatassistasgradito"));
        assertEquals("Autista puntuale", ride.get("var_richiestavalutazionetxt"));

        comeBack(detail);
        // Back on the detail, the saved rating is shown and the rate button is hidden, so a ride
        // can be rated only once.
        idleUntil("the rating shown", () -> detail.findViewById(R.id.historydetail_layout_ratings).getVisibility() == View.VISIBLE);
        assertEquals(5.0, ((RatingBar) detail.findViewById(R.id.historydetail_ratingBar_2)).getRating(), 0);
        assertEquals("“Autista puntuale”", text(detail, R.id.historydetail_textView_feedback));
        assertEquals(View.GONE, detail.findViewById(R.id.historydetail_button_rate).getVisibility());
    }

    @Test
    public void turningTheScreenWhileARatingIsSentLeavesNoProgressWindow() throws Exception {
        restartServer(); // the seeded ride, not rated yet
        HistoryDetailActivity detail = openDetail(marioHistory(), ride(MARIO, "var_richiestacorsaid", "C1001"));
        click(detail, R.id.historydetail_button_rate);
        leave(detail);
        RatingActivity rating = follow(RatingActivity.class);
        for (int bar : new int[] { R.id.rating_ratingBar_1, R.id.rating_ratingBar_2, R.id.rating_ratingBar_3 }) {
            ((RatingBar) rating.findViewById(bar)).setRating(4);
        }
        // Under the server's monitor, the progress dialog is seen showing, the screen is turned,
        // and the dialog is found dismissed. The save is checked on the server only after the lock
        // is released.
        synchronized (server) {
            menu(rating, R.id.rating_action_save);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            rotate(rating);
            assertFalse(progress.isShowing());
        }
        // The rotated screen is not kept, so success is judged by the server record reaching 4.
        idleUntil("the rating saved", () -> ((Number) ride(MARIO, "var_richiestacorsaid", "C1001").get("flt_richiestavalutazionecorsa")).doubleValue() == 4);
    }

    private HistoryActivity marioHistory() {
        loginByEmail(MARIO, "password1");
        menu(follow(MapActivity.class), R.id.map_action_history);
        HistoryActivity history = follow(HistoryActivity.class);
        // Returns only once the list has an adapter, so callers can look up rows straight away.
        idleUntil("the history", () -> ((ListView) history.findViewById(R.id.history_listView_main)).getAdapter() != null);
        return history;
    }

    /** Taps the ride's row of the list. */
    private HistoryDetailActivity openDetail(HistoryActivity history, Map<String, Object> ride) {
        ListView list = history.findViewById(R.id.history_listView_main);
        // The row is found by ride id rather than a fixed position, so the order the list uses
        // does not matter.
        int position = position(list, ride);
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
        leave(history);
        return follow(HistoryDetailActivity.class);
    }

    /** Opens the filter dialog and taps its boxes. */
    private static Dialog filters(HistoryActivity history, int... taps) {
        click(history, R.id.history_button_filters);
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int id : taps) {
            dialog.findViewById(id).performClick();
        }
        // The dialog is returned still open, so callers can check its boxes before pressing OK.
        return dialog;
    }

    private static void assertRow(ListView list, Map<String, Object> ride, String badge, int colour, String title, String taxi) {
        View row = row(list, position(list, ride));
        assertEquals(badge, text(row, R.id.layout_request_textView_badge));
        assertEquals(colour, colour(row));
        assertEquals(title, text(row, R.id.layout_request_textView_title));
        // A null taxi means the accessory code must be hidden; otherwise the code must be visible
        // and hold that value.
        assertEquals(taxi == null ? View.GONE : View.VISIBLE, row.findViewById(R.id.layout_request_textView_accessory).getVisibility());
        if (taxi != null) {
            assertEquals(taxi, text(row, R.id.layout_request_textView_accessory));
        }
    }

    private static int position(ListView list, Map<String, Object> ride) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The server's id is turned into a String and compared with the adapter item's
            // int_richiestaid, so the item must hold the id as a String to match.
            if (ride.get("int_richiestaid").toString().equals(((HashMap<?, ?>) list.getAdapter().getItem(i)).get("int_richiestaid"))) {
                return i;
            }
        }
        fail("ride " + ride.get("int_richiestaid") + " not listed");
        // Never reached, since fail throws AssertionError; Java still needs a return after it.
        return -1;
    }

    private static int colour(View row) {
        LayerDrawable badge = (LayerDrawable) row.findViewById(R.id.layout_request_textView_badge).getBackground();
        // The badge background is a LayerDrawable whose first layer is a GradientDrawable, and its
        // fill's default colour is what the constants are compared with.
        return ((GradientDrawable) badge.getDrawable(0)).getColor().getDefaultColor();
    }

    private static Map<String, Object> ride(String login, String key, String value) {
        for (Map<String, Object> ride : server.rides(login)) {
            // Returns the first ride whose field equals value; a ride lacking the field never
            // matches.
            if (value.equals(ride.get(key))) {
                return ride;
            }
        }
        throw new AssertionError("no ride with " + key + " " + value);
    }

    private static int count(String login, String key, String value) {
        int count = 0;
        for (Map<String, Object> ride : server.rides(login)) {
            // Counts exact matches only; a missing field counts as no match.
            count += value.equals(ride.get(key)) ? 1 : 0;
        }
        return count;
    }

    /** A finger drawn down the screen from its top. */
    private static void pullDown(SwipeRefreshLayout view) {
        // Event times grow with y, so the drag runs 620 ms down the middle of the view:
        // ACTION_DOWN at y 10, then 30 moves in 20-pixel steps, then ACTION_UP at 610.
        long start = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 30; y <= 610; y += 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 620, MotionEvent.ACTION_UP, x, 610, 0));
        // Robolectric runs the spinner's animation but draws nothing, so the end callback a device
        // gives the animated view from its drawing is given here.
        idleFor(1000);
        for (int i = 0; i < view.getChildCount(); i++) {
            // The spinner child is found by the simple name of its class, and onAnimationEnd is
            // called on it by reflection.
            if (view.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) {
                ReflectionHelpers.callInstanceMethod(view.getChildAt(i), "onAnimationEnd");
            }
        }
    }
}
