package com.teldedex.taxinapoli;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

    @Test
    public void launchWithAStoredSessionLogsInAutomaticallyAndSynchronises() throws Exception {
        loginByEmail("mario.rossi@example.com", "password1");
        follow(MapActivity.class);

        restartApp();
        MainActivity main = launch(MainActivity.class);
        idleUntil("synchronisation screen", () -> main.findViewById(R.id.main_layout_sync).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.main_layout_login).getVisibility() == View.GONE);
        follow(MapActivity.class);
        assertTrue(main.isFinishing());
    }

    @Test
    public void withoutAConnectionTheAutomaticLoginFallsBackToTheLoginButtons() throws Exception {
        loginByEmail("mario.rossi@example.com", "password1");
        follow(MapActivity.class);

        restartApp();
        serviceReachable(false);
        MainActivity main = launch(MainActivity.class);
        idleUntil("failure", () -> dialogShows("Autenticazione automatica non riuscita. Controlla di avere una connessione dati attiva."));
        idleUntil("login buttons", () -> main.findViewById(R.id.main_layout_buttons).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.main_layout_login).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.main_layout_sync).getVisibility() == View.GONE);
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void theMediaSplashBecomesTheBackgroundAndIsCached() throws Exception {
        Bitmap served = BitmapFactory.decodeFile("stubs/server/splash.png");
        MainActivity main = launch(MainActivity.class);
        idleUntil("splash from the media reply", () -> shows(main, served));
        assertTrue(new File(app.getCacheDir(), "splash.jpg").isFile());

        restartApp();
        MainActivity again = launch(MainActivity.class);
        assertTrue(shows(again, served));
    }

    private static boolean shows(MainActivity main, Bitmap splash) {
        Drawable background = ((ImageView) main.findViewById(R.id.main_background)).getDrawable();
        Bitmap shown = ((BitmapDrawable) background).getBitmap();
        return shown.getWidth() == splash.getWidth() && shown.getHeight() == splash.getHeight();
    }
}
