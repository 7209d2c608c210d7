/*
 * Runs the login flows of the main screen against the test TaxiServer. The tests cover an email
 * login through synchronisation to the map, the unconfirmed-email reminder, refused input, a
 * gateway that keeps failing, and a phone login whose dial code comes from the country picker. Two
 * tests cut the connection at one exact step of the synchronisation. They do this by holding the
 * server object's monitor, so a request that reaches TaxiServer blocks until the test lets go.
 * waitingForTheService detects such a blocked request from thread stack traces.
 */
package com.teldedex.taxinapoli;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.teldedex.taxinapoli.classes.database.Database;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import taxiserver.TaxiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends TaxiTestCase {

    @Test
    public void emailLoginSynchronisesAndLandsOnTheMap() {
        MainActivity main = loginByEmail("mario.rossi@example.com", "password1");
        follow(MapActivity.class);
        // At the end of synchronisation the progress bar stands at 99.
        assertEquals(99, ((ProgressBar) main.findViewById(R.id.main_progressBar_sync)).getProgress());
        // The profile is read back from the local database for the active session, keyed by the
        // server's field names.
        Map<String, String> profile = Database.storage(app).userByActiveSession();
        assertEquals("Rossi", profile.get("var_utentecognome"));
        assertEquals("3331234567", profile.get("var_utenterecapitocellulare"));
        // The account has three groups available.
        assertEquals(3, Database.storage(app).availableGroups().size());
    }

    @Test
    public void aUserWithAnUnconfirmedEmailIsRemindedBeforeTheMap() {
        loginByEmail("anna.verdi@example.com", "password1");
        idleUntil("e-mail reminder", () -> dialogShows(
                "Ricorda di confermare il tuo indirizzo E-Mail per abilitare la ricezione degli aggiornamenti sulle tue corse."));
        // While the reminder is open nothing is started; the map follows only after the positive
        // button.
        assertNull(shadowOf(app).peekNextStartedActivity());
        press(DialogInterface.BUTTON_POSITIVE);
        follow(MapActivity.class);
    }

    @Test
    public void emptyFieldsAWrongPasswordAndNoConnectionAreRefused() throws Exception {
        // Empty email and password are refused with no wait on the service: the dialog is read
        // straight away.
        MainActivity main = loginByEmail("", "");
        assertEquals("Informazioni di accesso insufficienti", dialogText());
        press(DialogInterface.BUTTON_POSITIVE);

        type(main, R.id.main_editText_email, "mario.rossi@example.com");
        // A wrong password gets the refusal that mentions an activation link.
        type(main, R.id.main_editText_password, "password2");
        click(main, R.id.main_button_login);
        idleUntil("refusal", () -> dialogShows("Autenticazione non riuscita. Se sei un nuovo utente riceverai a breve un link "
                + "di attivazione presso la tua casella di posta elettronica."));
        press(DialogInterface.BUTTON_POSITIVE);

        type(main, R.id.main_editText_password, "password1");
        // The correct password is typed before the service is cut, so this failure comes from the
        // connection and not from the credentials.
        serviceReachable(false);
        click(main, R.id.main_button_login);
        idleUntil("connection failure", () -> dialogShows("Autenticazione non riuscita. Controlla di avere una connessione dati attiva."));
        // After a failure the form stays on screen so the user can try again.
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_layout_form).getVisibility());
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    /** The configuration comes through but the gateway stays out of reach: one refresh and retry, then the error. */
    @Test
    public void aGatewayThatKeepsFailingRefusesTheLoginAfterOneRetry() throws Exception {
        serviceReachable(false);
        System.setProperty("http.proxyPort", String.valueOf(server.httpPort()));
        MainActivity main = loginByEmail("mario.rossi@example.com", "password1");
        idleUntil("connection failure", () -> dialogShows("Autenticazione non riuscita. Controlla di avere una connessione dati attiva."));
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_layout_form).getVisibility());
    }

    @Test
    public void phoneLoginTakesTheDialCodeOfTheCountryTappedOnTheFlag() {
        // With a US default locale, the +39 checked at the end has to come from the country
        // picked, not from an Italian default.
        Locale.setDefault(Locale.US);
        MainActivity main = launch(MainActivity.class);
        idleUntil("login buttons", () -> main.findViewById(R.id.main_layout_buttons).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.main_layout_sync).getVisibility() != View.VISIBLE);
        click(main, R.id.main_button_phone);
        idleUntil("login form", () -> main.findViewById(R.id.main_layout_form).getVisibility() == View.VISIBLE);

        EditText phone = main.findViewById(R.id.main_editText_phone);
        long now = SystemClock.uptimeMillis();
        // A down and an up on the phone field open the country picker, which is then taken as the
        // latest dialog.
        phone.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        phone.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView countries = picker.getListView();
        int italy = 0;
        // Each row of the picker is a HashMap; the loop walks the rows until one has "IT" under
        // "code".
        while (!"IT".equals(((HashMap<?, ?>) countries.getAdapter().getItem(italy)).get("code"))) {
            italy++;
        }
        // The click passes the row's own view, with the position doubling as the id; the picker
        // must close once a country is chosen.
        countries.performItemClick(countries.getAdapter().getView(italy, null, countries), italy, italy);
        assertFalse(picker.isShowing());

        type(main, R.id.main_editText_phone, "3331234567");
        type(main, R.id.main_editText_password, "password1");
        click(main, R.id.main_button_login);
        follow(MapActivity.class);
        // The stored login is the dial code followed by the number typed: "+39" + "3331234567".
        assertEquals("+393331234567", Database.storage(app).userByActiveSession().get("var_utentelogin"));
    }

    /**
     * The connection to the service drops right after it has answered the login, and comes back:
     * the synchronisation fails, and main_button_retry synchronises again with the same session.
     */
    @Test
    public void retryAfterAFailedSynchronisationSynchronisesAgain() throws Exception {
        MainActivity main = launch(MainActivity.class);
        idleUntil("login buttons", () -> main.findViewById(R.id.main_layout_buttons).getVisibility() == View.VISIBLE);
        click(main, R.id.main_button_email);
        idleUntil("login form", () -> main.findViewById(R.id.main_layout_form).getVisibility() == View.VISIBLE);
        type(main, R.id.main_editText_email, "mario.rossi@example.com");
        type(main, R.id.main_editText_password, "password1");
        try {
            // While the test holds the server's monitor, any request entering TaxiServer blocks
            // there, so the login is held before it is answered.
            synchronized (server) {
                main.findViewById(R.id.main_button_login).performClick();
                // Polls every 5 ms, for up to 30 s, until a thread shows up blocked inside
                // TaxiServer.
                for (long deadline = System.currentTimeMillis() + 30000; !waitingForTheService(); Thread.sleep(5)) {
                    assertTrue("the login never reached the service", System.currentTimeMillis() < deadline);
                }
                // the login is in and waits for its answer; no new connection gets through from here
                serviceReachable(false);
            }
            // Once the lock is released, the held login gets its answer, but the synchronisation
            // that follows cannot connect, so the retry button appears.
            idleUntil("failed synchronisation", () -> main.findViewById(R.id.main_button_retry).getVisibility() == View.VISIBLE);
            assertEquals("Accesso non riuscito. Assicurati di avere una connessione dati attiva.", dialogText());
        } finally {
            // Reachability is restored even when an assertion fails, so the retry below and later
            // tests see a working service.
            serviceReachable(true);
        }
        assertNull(shadowOf(app).peekNextStartedActivity());
        press(DialogInterface.BUTTON_POSITIVE);

        click(main, R.id.main_button_retry);
        follow(MapActivity.class);
        // A successful retry hides the retry button again.
        assertEquals(View.GONE, main.findViewById(R.id.main_button_retry).getVisibility());
    }

    /** The service answers the synchronisation, then the connection drops before the message check. */
    @Test
    public void aFailedMessageCheckOffersTheRetry() throws Exception {
        MainActivity main = loginByEmail("mario.rossi@example.com", "password1");
        ProgressBar bar = main.findViewById(R.id.main_progressBar_sync);
        int syncs;
        synchronized (server) {
            // the lock is let go only while the main thread is not running, so the requests its callbacks send wait for it
            for (ShadowLooper.idleMainLooper(); bar.getProgress() < 33; ShadowLooper.idleMainLooper()) {
                server.wait(5);
            }
            // The count of "sync" calls is taken while the lock is still held, so the next request
            // cannot slip in before the count.
            syncs = server.calls("sync");
        }
        // the profile is in and the options are on their way (Mario has no agreed tariffs to fetch); their answer waits for the main thread
        for (long deadline = System.currentTimeMillis() + 30000; server.calls("sync") < syncs + 1; Thread.sleep(5)) {
            assertTrue("the options never reached the service", System.currentTimeMillis() < deadline);
        }
        try {
            serviceReachable(false);
            idleUntil("failed message check", () -> main.findViewById(R.id.main_button_retry).getVisibility() == View.VISIBLE);
            // This failure shows a different message from the one after a failed synchronisation.
            assertEquals("Errore di comunicazione. Assicurati di avere una connessione dati attiva.", dialogText());
        } finally {
            serviceReachable(true);
        }
        press(DialogInterface.BUTTON_POSITIVE);
        click(main, R.id.main_button_retry);
        follow(MapActivity.class);
    }

    /** True while a request has reached the service and waits for its lock. */
    private static boolean waitingForTheService() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey().getState() == Thread.State.BLOCKED) {
                for (StackTraceElement frame : thread.getValue()) {
                    if (frame.getClassName().equals(TaxiServer.class.getName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
