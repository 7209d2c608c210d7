/*
 * Tests the terms screen reached from the map menu and the account closing that follows it. The
 * tests drive the activities through the TaxiTestCase helpers and check both the screens and the
 * test server's user records. openTerms is the shared route in: log in as MARIO, pick terms from
 * the map menu, land on TermsActivity. Closing the account removes MARIO from the server, so the
 * server is restarted after every test and later tests can log in again.
 */
package com.teldedex.taxinapoli;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The terms screen and closing the account from it (DepartActivity). */
public class DepartTest extends TaxiTestCase {

    private static final String MARIO = "mario.rossi@example.com";

    @After
    public void restoreSeededAccounts() throws Exception {
        restartServer();
    }

    private TermsActivity openTerms() {
        loginByEmail(MARIO, "password1");
        MapActivity map = follow(MapActivity.class);
        map.onOptionsItemSelected(new RoboMenuItem(R.id.map_action_terms));
        return follow(TermsActivity.class);
    }

    @Test
    public void termsShowTheServersTextAndTheRightPasswordClosesTheAccount() throws Exception {
        // The expected text is read from the seed file the test server starts from, relative to
        // the working directory, so the check follows whatever terms the seed holds.
        String terms = new JSONObject(Files.readString(Path.of("stubs/server/seed.json"))).getString("terms");
        TermsActivity screen = openTerms();
        idleUntil("terms", () -> text(screen, R.id.terms_textView_info).equals(terms));

        click(screen, R.id.terms_button_depart);
        DepartActivity depart = follow(DepartActivity.class);
        type(depart, R.id.depart_editText_password, "password1");
        click(depart, R.id.depart_button_confirm);
        idleUntil("deletion", () -> dialogShows("Cancellazione completata. Ti ringraziamo per aver utilizzato il nostro servizio."));
        // The confirmation dialog is not enough on its own: the account must also be gone from the
        // server.
        assertNull(server.user(MARIO));

        press(DialogInterface.BUTTON_POSITIVE);
        MainActivity main = follow(MainActivity.class);
        // Logging in again with the old password must now fail with the generic refusal and leave
        // the login form on screen.
        loginByEmail(main, MARIO, "password1");
        idleUntil("refusal", () -> dialogShows("Autenticazione non riuscita. Se sei un nuovo utente riceverai a breve un link "
                + "di attivazione presso la tua casella di posta elettronica."));
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_layout_form).getVisibility());
    }

    @Test
    public void turningTheScreenWhileTheTermsLoadLeavesNoProgressWindow() {
        loginByEmail(MARIO, "password1");
        MapActivity map = follow(MapActivity.class);
        TermsActivity turned;
        // While this block holds the server's monitor, the progress dialog is checked as showing,
        // the screen is turned, and the same dialog is checked as dismissed. The wait for the
        // terms text runs only after the lock is released.
        synchronized (server) {
            map.onOptionsItemSelected(new RoboMenuItem(R.id.map_action_terms));
            TermsActivity screen = follow(TermsActivity.class);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            turned = (TermsActivity) rotate(screen);
            assertFalse(progress.isShowing());
        }
        idleUntil("terms", () -> !text(turned, R.id.terms_textView_info).isEmpty());
    }

    @Test
    public void departRefusesAnEmptyAndAWrongPassword() {
        TermsActivity screen = openTerms();
        click(screen, R.id.terms_button_depart);
        DepartActivity depart = follow(DepartActivity.class);

        // A password of only spaces is refused like an empty one, and the message is read right
        // after the click, with no wait on the server.
        type(depart, R.id.depart_editText_password, "  ");
        click(depart, R.id.depart_button_confirm);
        assertEquals("E' necessario inserire la tua password di accesso per continuare.", dialogText());

        type(depart, R.id.depart_editText_password, "password2");
        click(depart, R.id.depart_button_confirm);
        idleUntil("refusal", () -> dialogShows("Non è stato possibile completare la richiesta. "
                + "Controlla di aver inserito correttamente la tua password di accesso."));
        // A wrong password leaves the account on the server and keeps the depart screen open for
        // another try.
        assertNotNull(server.user(MARIO));
        assertFalse(depart.isFinishing());
    }
}
