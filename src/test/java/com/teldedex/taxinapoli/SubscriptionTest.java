/*
 * Robolectric tests of signing up from the main screen. openForm waits for the login buttons,
 * opens the form and keeps the main screen in a field so a test can return to it. fill types all
 * six fields, and answerPrivacy goes to the privacy screen and back and reports the form's check
 * mark. Checks made on the form are read at once through refused, server answers are awaited, and
 * restartServer after each test removes the new account.
 */
package com.teldedex.taxinapoli;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckedTextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SubscriptionTest extends TaxiTestCase {

    /**
     * Set by openForm and used by the first test to come back to the main screen after the
     * sign-up.
     */
    private MainActivity main;

    @After
    public void restoreSeededAccounts() throws Exception {
        restartServer();
    }

    @Test
    public void aNewUserSignsUpAcceptsThePrivacyAndEndsOnThePinScreen() {
        SubscriptionActivity form = openForm();
        fill(form, "Giulia", "Russo", "3201234567", "giulia.russo@example.com", "segreta123", "segreta123");
        assertTrue(answerPrivacy(form, R.id.privacy_button_accept));
        click(form, R.id.subscription_button_confirm);
        idleUntil("sign-up sent", () -> dialogShows("Registrazione inviata correttamente. Riceverai a breve un SMS di attivazione "
                + "da utilizzare subito dopo l'accesso."));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(form.isFinishing());
        // The form starts MainActivity when it finishes; the test checks that intent and then
        // resumes the kept main screen instead of launching it.
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());

        comeBack(main);
        idleUntil("phone reminder", () -> dialogShows("Per poter usufruire del servizio è necessario confermare il tuo numero di cellulare."));
        press(DialogInterface.BUTTON_POSITIVE);
        PINActivity pin = follow(PINActivity.class);
        // The PIN text puts +39 before the typed number, and the server stores the new user under
        // the full number +393201234567.
        assertEquals("Inserisci il PIN che abbiamo inviato via SMS al numero +39 3201234567.", text(pin, R.id.pin_textView_info));
        Map<String, Object> user = server.user("+393201234567");
        assertEquals("giulia.russo@example.com", user.get("var_utenterecapitoemail"));
        assertEquals("Russo", user.get("var_utentecognome"));
        assertNotNull(server.lastPin("+393201234567"));
    }

    @Test
    public void turningTheScreenWhileTheSignUpIsSentLeavesNoProgressWindow() {
        SubscriptionActivity form = openForm();
        fill(form, "Giulia", "Russo", "3201234567", "giulia.russo@example.com", "segreta123", "segreta123");
        assertTrue(answerPrivacy(form, R.id.privacy_button_accept));
        // While the server's lock is held, the sign-up's answer cannot arrive, so the progress
        // dialog is still showing when the form is rotated.
        synchronized (server) {
            click(form, R.id.subscription_button_confirm);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            rotate(form);
            // Rotation must dismiss the progress dialog; once the lock is released the sign-up
            // still reaches the server.
            assertFalse(progress.isShowing());
        }
        idleUntil("sign-up received", () -> server.user("+393201234567") != null);
    }

    @Test
    public void eachCheckOfTheFormStopsTheSignUpWithItsText() {
        SubscriptionActivity form = openForm();
        // With every field empty the name check fails first; each later case corrects the field
        // that failed before.
        refused(form, "Per proseguire è necessario inserire un nominativo completo.");
        fill(form, "Giulia", " ", "3201234567", "giulia.russo@example.com", "segreta123", "segreta123");
        refused(form, "Per proseguire è necessario inserire un nominativo completo.");
        fill(form, "Giulia", "Russo", "32012", "giulia.russo@example.com", "segreta123", "segreta123");
        refused(form, "Per proseguire è necessario inserire un recapito telefonico valido.");
        fill(form, "Giulia", "Russo", "3201234567", "giulia.russo@example", "segreta123", "segreta123");
        refused(form, "Per proseguire è necessario inserire un indirizzo e-mail valido.");
        String passwords = "Le password inserite non corrispondono. E' necessario inserire e verificare una password di almeno 8 caratteri.";
        // Equal nine-character passwords with a space at each end are refused; without the spaces
        // they have seven characters, fewer than eight.
        fill(form, "Giulia", "Russo", "3201234567", "giulia.russo@example.com", " segreta ", " segreta ");
        refused(form, passwords);
        fill(form, "Giulia", "Russo", "3201234567", "giulia.russo@example.com", "segreta123", "segreta124");
        refused(form, passwords);
        fill(form, "Giulia", "Russo", "3201234567", "giulia.russo@example.com", "segreta123", "segreta123");
        String privacy = "Prima di proseguire è necessario leggere ed accettare le politiche sulla privacy e i termini di servizio.";
        // Every field is valid now, so only the privacy acceptance is still missing.
        refused(form, privacy);
        assertTrue(answerPrivacy(form, R.id.privacy_button_accept));
        // Declining after accepting clears the check mark, and the sign-up is refused again.
        assertFalse(answerPrivacy(form, R.id.privacy_button_decline));
        refused(form, privacy);

        // a phone that already has an account
        assertTrue(answerPrivacy(form, R.id.privacy_button_accept));
        // This phone belongs to a seeded account, so the server refuses it even with a new e-mail;
        // the refusal is awaited and the form stays open.
        fill(form, "Mario", "Rossi", "3331234567", "m.rossi@example.com", "segreta123", "segreta123");
        click(form, R.id.subscription_button_confirm);
        idleUntil("refusal", () -> dialogShows("Questa richiesta non può essere inoltrata. Se hai gia effettuato la registrazione "
                + "riceverai a breve un SMS di attivazione."));
        assertFalse(form.isFinishing());
    }

    private SubscriptionActivity openForm() {
        main = launch(MainActivity.class);
        idleUntil("login buttons", () -> main.findViewById(R.id.main_layout_buttons).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.main_layout_sync).getVisibility() != View.VISIBLE);
        click(main, R.id.main_button_subscription);
        // The main screen is left, not finished, so a later comeBack(main) can return to it.
        leave(main);
        return follow(SubscriptionActivity.class);
    }

    private static void fill(SubscriptionActivity form, String first, String last, String phone, String email,
            String password1, String password2) {
        // All six fields are overwritten on every call, so each case changes only the field it
        // tests.
        type(form, R.id.subscription_editText_fname, first);
        type(form, R.id.subscription_editText_lname, last);
        type(form, R.id.subscription_editText_phone, phone);
        type(form, R.id.subscription_editText_email, email);
        type(form, R.id.subscription_editText_password1, password1);
        type(form, R.id.subscription_editText_password2, password2);
    }

    private static void refused(SubscriptionActivity form, String text) {
        // Only for checks the form makes itself: the dialog is read right after the click and then
        // dismissed.
        click(form, R.id.subscription_button_confirm);
        assertEquals(text, dialogText());
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Opens the privacy terms from the form, answers with that button; returns the form's check mark. */
    private boolean answerPrivacy(SubscriptionActivity form, int button) {
        click(form, R.id.subscription_checkedTextView_privacy);
        leave(form);
        PrivacyActivity privacy = follow(PrivacyActivity.class);
        // Both texts must have loaded before answering; only their opening words are compared.
        idleUntil("privacy and terms", () -> text(privacy, R.id.privacy_textView_info_1).startsWith("Informativa sulla privacy")
                && text(privacy, R.id.privacy_textView_info_2).startsWith("Termini e condizioni"));
        click(privacy, button);
        assertTrue(privacy.isFinishing());
        comeBack(form);
        return ((CheckedTextView) form.findViewById(R.id.subscription_checkedTextView_privacy)).isChecked();
    }
}
