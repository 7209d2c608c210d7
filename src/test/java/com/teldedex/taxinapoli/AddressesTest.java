package com.teldedex.taxinapoli;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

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

    static final String MARIO = BookingTest.MARIO;

    @Test
    public void addressBookListsDeletesByLongPressAndStartsASummaryFromAnAddress() {
        MapActivity map = loginToMapAt(MapTest.TOLEDO_LAT, MapTest.TOLEDO_LNG);
        AddressesActivity addresses = openAddressBook(map);
        List<Map<String, Object>> saved = new ArrayList<>(server.addresses(MARIO));
        saved.sort(Comparator.comparing((Map<String, Object> a) -> (Long) a.get("int_indirizzodata")).reversed());
        List<String> expected = new ArrayList<>();
        for (Map<String, Object> address : saved) {
            expected.add(address.get("var_indirizzostrada") + ", " + address.get("var_indirizzonumero") + ", " + address.get("var_indirizzocomune"));
        }
        idleUntil("the saved addresses", () -> titles(addresses).equals(expected));
        ListView list = addresses.findViewById(R.id.addresses_listView_main);
        int toledo = expected.indexOf("Via Toledo, 156, Napoli");
        assertEquals("Aggiunto " + new SimpleDateFormat("EE, dd MMM yyyy 'alle' HH:mm").format(new Date(1000 * (Long) saved.get(toledo).get("int_indirizzodata"))),
                ((TextView) shownRow(list, toledo).findViewById(R.id.layout_address_textView1_subtitle)).getText().toString());
        assertEquals(View.GONE, addresses.findViewById(R.id.addresses_textView_empty).getVisibility());

        View garibaldi = shownRow(list, expected.indexOf("Piazza Garibaldi, 1, Napoli"));
        longPress(addresses, garibaldi);
        assertEquals(View.VISIBLE, garibaldi.findViewById(R.id.layout_address_layout_dark).getVisibility());
        tap(garibaldi, R.id.layout_address_button_accessory);
        assertFalse(titles(addresses).contains("Piazza Garibaldi, 1, Napoli"));
        assertTrue("deleted before leaving", streets().contains("Piazza Garibaldi"));
        addresses.onBackPressed();
        idleUntil("the screen left", addresses::isFinishing);
        assertFalse(streets().contains("Piazza Garibaldi"));

        comeBack(map);
        AddressesActivity again = openAddressBook(map);
        idleUntil("the saved addresses", () -> titles(again).contains("Via Francesco Caracciolo, 10, Napoli"));
        assertFalse(titles(again).contains("Piazza Garibaldi, 1, Napoli"));
        ListView rows = again.findViewById(R.id.addresses_listView_main);
        int caracciolo = titles(again).indexOf("Via Francesco Caracciolo, 10, Napoli");
        rows.performItemClick(shownRow(rows, caracciolo), caracciolo, rows.getAdapter().getItemId(caracciolo));
        SummaryActivity summary = follow(SummaryActivity.class);
        assertEquals("Via Francesco Caracciolo", text(summary, R.id.summary_button_address));
        assertEquals("10", text(summary, R.id.summary_editText_streetnumber));
        assertEquals("Lato mare", text(summary, R.id.summary_editText_annotations));
    }

    private AddressesActivity openAddressBook(MapActivity map) {
        map.onOptionsItemSelected(new RoboMenuItem(R.id.map_action_addresses));
        return follow(AddressesActivity.class);
    }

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
        idleUntil("row " + position + " on screen", () -> position - list.getFirstVisiblePosition() < list.getChildCount());
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Holds a finger on the view past the long-press timeout. */
    private static void longPress(AddressesActivity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idleFor(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100);
        long up = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
        idleFor(100);
    }

    private static void tap(View row, int id) {
        row.findViewById(id).performClick();
        idleFor(100);
    }
}
