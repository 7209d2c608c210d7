/*
 * Drives the info screen, which is opened by double-tapping the logo on the main screen. The test
 * checks the screen's name and version text, then uses a second double tap to reveal a hidden
 * pattern pad. A wrong pattern on the pad is refused and the right one turns on the development
 * hosts. The setting is read back from shared preferences and then, after a real login, from the
 * network class's host field. The doubleTap and draw helpers build raw MotionEvents and then idle,
 * so the handlers have run before the next assertion.
 */
package com.teldedex.taxinapoli;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.eftimoff.patternview.PatternView;
import com.teldedex.taxinapoli.classes.network.Network;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class InfoTest extends TaxiTestCase {

    @Test
    public void theInfoScreenShowsNameAndVersionAndItsPatternSwitchesTheHostSet() throws Exception {
        MainActivity main = launch(MainActivity.class);
        // The logo is tapped only once the login buttons show and the sync layout does not, so the
        // tap reaches the idle login state.
        idleUntil("login buttons", () -> main.findViewById(R.id.main_layout_buttons).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.main_layout_sync).getVisibility() != View.VISIBLE);
        doubleTap(main.findViewById(R.id.main_logo_login));
        leave(main);
        InfoActivity info = follow(InfoActivity.class);
        assertEquals("Taxi Napoli\n2.04.001 - 11/04/2017", text(info, R.id.info_text));

        PatternView pad = info.findViewById(R.id.info_patternView);
        assertEquals(View.GONE, pad.getVisibility());
        doubleTap(info.findViewById(R.id.info_logo));
        assertEquals(View.VISIBLE, pad.getVisibility());
        idleFor(100);
        // A diagonal through three cells, (0,0), (1,1) and (2,2), is refused with a "KO" toast,
        // and the pad stays up for another try.
        draw(pad, 0, 0, 1, 1, 2, 2);
        assertEquals("KO", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, pad.getVisibility());
        assertFalse(info.isFinishing());

        // A snake through all nine cells: the first row from left to right, the second from right
        // to left, the third from left to right again.
        draw(pad, 0, 0, 0, 1, 0, 2, 1, 2, 1, 1, 1, 0, 2, 0, 2, 1, 2, 2);
        assertEquals("Testing ON", ShadowToast.getTextOfLatestToast());
        assertTrue(info.isFinishing());
        // The accepted pattern stores 1 under kTaxiUseDevHosts in the file named after the package
        // plus ".PREFERENCES"; the default 0 stands for "not set".
        assertEquals(1, app.getSharedPreferences(app.getPackageName() + ".PREFERENCES", Context.MODE_PRIVATE).getInt("kTaxiUseDevHosts", 0));

        comeBack(main);
        loginByEmail(main, "mario.rossi@example.com", "password1");
        follow(MapActivity.class);
        // taxiSSLHost is private and is read by reflection with a null receiver, so it must be a
        // static field.
        Field gateway = Network.class.getDeclaredField("taxiSSLHost");
        gateway.setAccessible(true);
        assertTrue(String.valueOf(gateway.get(null)).endsWith("/gateway/test"));
    }

    private static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        long[] times = { t, t + 50, t + 150, t + 200 };
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP };
        for (int i = 0; i < 4; i++) {
            // times[i - i % 2] gives each event its gesture's down time: events 0 and 1 get
            // times[0], and events 2 and 3 get times[2].
            view.dispatchTouchEvent(MotionEvent.obtain(times[i - i % 2], times[i], actions[i], 10, 10, 0));
        }
        idleFor(100);
    }

    /** Draws a pattern through the cells given as row, column pairs. */
    private static void draw(PatternView pad, int... cells) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i += 2) {
            // A column picks x and a row picks y, at the centre of a cell one third of the pad
            // wide; on a 300 px pad, column 2 gives 2.5 * 300 / 3 = 250.
            float x = (cells[i + 1] + 0.5f) * pad.getWidth() / 3, y = (cells[i] + 0.5f) * pad.getHeight() / 3;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            // Because i steps by 2, successive cells are 20 ms apart: 0, 20, 40 and so on.
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, x, y, 0));
            // After the last pair, an UP at the same point 5 ms later ends the pattern.
            if (i == cells.length - 2) {
                pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10 + 5, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        idleFor(100);
    }
}
