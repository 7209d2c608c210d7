/*
 * Robolectric tests of the address book screen opened from the map's menu. They cover listing
 * saved addresses newest first, deleting one with a long press and the row's accessory button,
 * turning a saved address into a ride summary, and coping with a service that refuses syncs. Each
 * test logs in to the map at Via Toledo, opens the book through openAddressBook, and waits with
 * idleUntil until the list shows what it expects. Rows are read in two ways. titles builds every
 * adapter row, including rows off screen, while shownRow returns the child actually laid out,
 * which is what touches and clicks must hit.
 */
package com.teldedex.taxinapoli;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import com.teldedex.taxinapoli.classes.database.Database;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AddressesTest extends TaxiTestCase {

    /**
     * Account whose saved addresses the server is asked for; shared with BookingTest.
     */
    static final String MARIO = BookingTest.MARIO;

    /**
     * Expected titles are built from the server's records in the rows' 'street, number, town'
     * form, newest first.
     */
    @Test
    public void addressBookListsDeletesByLongPressAndStartsASummaryFromAnAddress() {
        MapActivity map = loginToMapAt(MapTest.TOLEDO_LAT, MapTest.TOLEDO_LNG);
        AddressesActivity addresses = openAddressBook(map);
        // Copied so that sorting leaves the list returned by the server untouched.
        List<Map<String, Object>> saved = new ArrayList<>(server.addresses(MARIO));
        // int_indirizzodata holds seconds. Reversing the comparison puts the newest address first,
        // the order the screen must show.
        saved.sort(Comparator.comparing((Map<String, Object> a) -> (Long) a.get("int_indirizzodata")).reversed());
        List<String> expected = new ArrayList<>();
        for (Map<String, Object> address : saved) {
            expected.add(address.get("var_indirizzostrada") + ", " + address.get("var_indirizzonumero") + ", " + address.get("var_indirizzocomune"));
        }
        idleUntil("the saved addresses", () -> titles(addresses).equals(expected));
        ListView list = addresses.findViewById(R.id.addresses_listView_main);
        int toledo = expected.indexOf("Via Toledo, 156, Napoli");
        // The subtitle shows when the address was saved: seconds times 1000 give the Date,
        // formatted as weekday, day, month and year, then 'alle' and hour:minute, in the default
        // locale.
        assertEquals("Aggiunto " + new SimpleDateFormat("EE, dd MMM yyyy 'alle' HH:mm").format(new Date(1000 * (Long) saved.get(toledo).get("int_indirizzodata"))),
                ((TextView) shownRow(list, toledo).findViewById(R.id.layout_address_textView1_subtitle)).getText().toString());
        // With rows present, the empty-list message stays hidden.
        assertEquals(View.GONE, addresses.findViewById(R.id.addresses_textView_empty).getVisibility());

        View garibaldi = shownRow(list, expected.indexOf("Piazza Garibaldi, 1, Napoli"));
        // A long press puts the row into edit mode, shown by its dark overlay; the accessory
        // button then removes it.
        longPress(addresses, garibaldi);
        assertEquals(View.VISIBLE, garibaldi.findViewById(R.id.layout_address_layout_dark).getVisibility());
        tap(garibaldi, R.id.layout_address_button_accessory);
        assertFalse(titles(addresses).contains("Piazza Garibaldi, 1, Napoli"));
        // The row is gone from the screen, but the server still has the address: the deletion
        // reaches it only when the screen is left.
        assertTrue("deleted before leaving", streets().contains("Piazza Garibaldi"));
        addresses.onBackPressed();
        idleUntil("the screen left", addresses::isFinishing);
        assertFalse(streets().contains("Piazza Garibaldi"));

        // A fresh address book no longer lists the deleted address but still lists the others.
        comeBack(map);
        AddressesActivity again = openAddressBook(map);
        idleUntil("the saved addresses", () -> titles(again).contains("Via Francesco Caracciolo, 10, Napoli"));
        assertFalse(titles(again).contains("Piazza Garibaldi, 1, Napoli"));
        ListView rows = again.findViewById(R.id.addresses_listView_main);
        int caracciolo = titles(again).indexOf("Via Francesco Caracciolo, 10, Napoli");
        // Tapping a saved address opens the summary prefilled with its street, number and notes.
        rows.performItemClick(shownRow(rows, caracciolo), caracciolo, rows.getAdapter().getItemId(caracciolo));
        SummaryActivity summary = follow(SummaryActivity.class);
        assertEquals("Via Francesco Caracciolo", text(summary, R.id.summary_button_address));
        assertEquals("10", text(summary, R.id.summary_editText_streetnumber));
        assertEquals("Lato mare", text(summary, R.id.summary_editText_annotations));
    }

    @Test
    public void aRefusedSyncStopsTheSwipeSpinnerAndLeavingWithADeletionWarnsFirst() throws Exception {
        MapActivity map = loginToMapAt(MapTest.TOLEDO_LAT, MapTest.TOLEDO_LNG);
        AddressesActivity addresses = openAddressBook(map);
        idleUntil("the saved addresses", () -> titles(addresses).contains("Piazza Garibaldi, 1, Napoli"));
        restartServer(); // the service no longer knows the session and refuses the syncs

        SwipeRefreshLayout swipe = addresses.findViewById(R.id.addresses_swipeRefreshLayout);
        // Calling the listener directly, as a swipe would, doesn't start the spinner, so it is set
        // here first; the test then proves the refusal turns it off.
        swipe.setRefreshing(true);
        // The refresh listener is private in SwipeRefreshLayout, so it is read from mListener by
        // reflection.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        idleUntil("refusal", () -> dialogShows(NO_RIGHTS));
        assertFalse(swipe.isRefreshing());
        press(DialogInterface.BUTTON_POSITIVE);

        ListView list = addresses.findViewById(R.id.addresses_listView_main);
        View garibaldi = shownRow(list, titles(addresses).indexOf("Piazza Garibaldi, 1, Napoli"));
        longPress(addresses, garibaldi);
        tap(garibaldi, R.id.layout_address_button_accessory);
        addresses.onBackPressed();
        // Leaving with an unsynced deletion starts its sync. The refusal keeps the screen open
        // until the dialog is confirmed, and only then does the screen finish.
        idleUntil("refusal on leaving", () -> dialogShows(NO_RIGHTS));
        assertFalse(addresses.isFinishing());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(addresses.isFinishing());
    }

    @Test
    public void aSavedNumberWithALetterStartsTheSummaryWithItsDigits() throws Exception {
        MapActivity map = loginToMapAt(MapTest.TOLEDO_LAT, MapTest.TOLEDO_LNG);
        AddressesActivity addresses = openAddressBook(map);
        idleUntil("the saved addresses", () -> !titles(addresses).isEmpty());
        // A saved address with number '156B' is written straight to the local database, and after
        // comeBack its row is looked up by title.
        Database.storage(app).saveAddressHistory(new JSONArray().put(new JSONObject().put("int_indirizzoid", 9001)
                .put("var_indirizzostrada", "Via Toledo").put("var_indirizzonumero", "156B").put("var_indirizzocomune", "Napoli")
                .put("dbl_indirizzolatitudine", MapTest.TOLEDO_LAT).put("dbl_indirizzolongitudine", MapTest.TOLEDO_LNG)));
        comeBack(addresses);
        ListView rows = addresses.findViewById(R.id.addresses_listView_main);
        int at = titles(addresses).indexOf("Via Toledo, 156B, Napoli");
        rows.performItemClick(shownRow(rows, at), at, rows.getAdapter().getItemId(at));
        SummaryActivity summary = follow(SummaryActivity.class);
        // Only the digits of '156B' reach the summary's number field, giving '156'.
        assertEquals("156", text(summary, R.id.summary_editText_streetnumber));
    }

    private static final String NO_RIGHTS = "L'account in uso non dispone dei diritti necessari per completare questa operazione.";

    private AddressesActivity openAddressBook(MapActivity map) {
        map.onOptionsItemSelected(new RoboMenuItem(R.id.map_action_addresses));
        return follow(AddressesActivity.class);
    }

    /**
     * Builds each row with getView and no recycled view, so rows off screen are included; an
     * adapter that isn't set yet gives an empty list.
     */
    static List<String> titles(AddressesActivity addresses) {
        ListView list = addresses.findViewById(R.id.addresses_listView_main);
        List<String> titles = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.layout_address_textView1_title)).getText().toString());
        }
        return titles;
    }

    private static List<Object> streets() {
        List<Object> streets = new ArrayList<>();
        for (Map<String, Object> address : server.addresses(MARIO)) {
            streets.add(address.get("var_indirizzostrada"));
        }
        return streets;
    }

    /** The list's row on screen for that position. */
    private static View shownRow(ListView list, int position) {
        // Waits until the row is laid out. For example, with first visible position 2 and 5
        // children, position 4 maps to child 2, which exists because 4 - 2 < 5.
        idleUntil("row " + position + " on screen", () -> position - list.getFirstVisiblePosition() < list.getChildCount());
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Holds a finger on the view past the long-press timeout. */
    private static void longPress(AddressesActivity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Centre of the view in window coordinates, the coordinates the activity's
        // dispatchTouchEvent works in.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Held past the tap timeout plus the long-press timeout, with 100 ms to spare, so the
        // press counts as long rather than as a tap.
        idleFor(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100);
        long up = SystemClock.uptimeMillis();
        // The up event keeps the down time, so both events belong to one gesture.
        activity.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
        idleFor(100);
    }

    private static void tap(View row, int id) {
        // performClick skips touch handling; the 100 ms idle then lets the click's work run.
        row.findViewById(id).performClick();
        idleFor(100);
    }
}
