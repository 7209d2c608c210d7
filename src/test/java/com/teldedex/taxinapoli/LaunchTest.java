/*
 * Checks what the main screen does at launch. Without a stored session it shows the login buttons.
 * With a session left by an earlier login, it goes through the synchronisation screen to the map.
 * If the service cannot be reached, the automatic login falls back to the login buttons. Each
 * session test first logs in for real and then calls restartApp, so the second launch starts from
 * what was stored. The splash test compares the background against the image the stub server
 * sends, both fresh and from the cache after a restart.
 */
package com.teldedex.taxinapoli;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends TaxiTestCase {

    @Test
    public void launchWithoutAStoredSessionShowsTheLoginButtons() {
        // The country picker behind the phone field's flag is opened in LoginTest's phone login.
        MainActivity main = launch(MainActivity.class);
        idleUntil("login buttons", () -> main.findViewById(R.id.main_layout_login).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.main_layout_sync).getVisibility() != View.VISIBLE);
        // Email, phone and subscription buttons must all be visible.
        for (int id : new int[] { R.id.main_button_email, R.id.main_button_phone, R.id.main_button_subscription }) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
    }

    @Test
    public void launchWithAStoredSessionLogsInAutomaticallyAndSynchronises() throws Exception {
        loginByEmail("mario.rossi@example.com", "password1");
        follow(MapActivity.class);

        restartApp();
        MainActivity main = launch(MainActivity.class);
        // During the automatic login the sync layout is shown and the login layout is gone, not
        // merely hidden.
        idleUntil("synchronisation screen", () -> main.findViewById(R.id.main_layout_sync).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.main_layout_login).getVisibility() == View.GONE);
        follow(MapActivity.class);
        // Once the map is reached, the main screen finishes itself.
        assertTrue(main.isFinishing());
    }

    @Test
    public void withoutAConnectionTheAutomaticLoginFallsBackToTheLoginButtons() throws Exception {
        loginByEmail("mario.rossi@example.com", "password1");
        follow(MapActivity.class);

        restartApp();
        // The service is cut only after the restart, so the stored session exists and just the
        // automatic login fails.
        serviceReachable(false);
        MainActivity main = launch(MainActivity.class);
        idleUntil("failure", () -> dialogShows("Autenticazione automatica non riuscita. Controlla di avere una connessione dati attiva."));
        idleUntil("login buttons", () -> main.findViewById(R.id.main_layout_buttons).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.main_layout_login).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.main_layout_sync).getVisibility() == View.GONE);
        // No activity was started, so the map was never opened.
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void theMediaSplashBecomesTheBackgroundAndIsCached() throws Exception {
        // Decodes the same file the stub server replies with, taking the path relative to the
        // test's working directory.
        Bitmap served = BitmapFactory.decodeFile("stubs/server/splash.png");
        MainActivity main = launch(MainActivity.class);
        idleUntil("splash from the media reply", () -> shows(main, served));
        // The cached copy is named splash.jpg even though the served file is a PNG.
        assertTrue(new File(app.getCacheDir(), "splash.jpg").isFile());

        restartApp();
        MainActivity again = launch(MainActivity.class);
        // There is no wait here: the cached image has to be on screen as soon as launch returns.
        assertTrue(shows(again, served));
    }

    /**
     * Only width and height are compared, so a re-encoded cached copy of the same image still
     * matches.
     */
    private static boolean shows(MainActivity main, Bitmap splash) {
        Drawable background = ((ImageView) main.findViewById(R.id.main_background)).getDrawable();
        Bitmap shown = ((BitmapDrawable) background).getBitmap();
        return shown.getWidth() == splash.getWidth() && shown.getHeight() == splash.getHeight();
    }
}
