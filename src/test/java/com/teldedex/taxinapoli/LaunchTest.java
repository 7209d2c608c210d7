package com.teldedex.taxinapoli;

import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LaunchTest extends TaxiTestCase {

    @Test
    public void launchShowsLoginButtonsAndTheFlagOpensTheCountryPicker() {
        MainActivity main = launch(MainActivity.class);
        idleUntil("login buttons", () -> main.findViewById(R.id.main_layout_login).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.main_layout_sync).getVisibility() != View.VISIBLE);
        for (int id : new int[] { R.id.main_button_email, R.id.main_button_phone, R.id.main_button_subscription }) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }

        click(main, R.id.main_button_phone);
        idleUntil("login form", () -> main.findViewById(R.id.main_layout_form).getVisibility() == View.VISIBLE);
        EditText phone = main.findViewById(R.id.main_editText_phone);
        long now = SystemClock.uptimeMillis();
        phone.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        phone.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));

        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        assertTrue(picker.getListView().getAdapter().getCount() > 200);
    }
}
