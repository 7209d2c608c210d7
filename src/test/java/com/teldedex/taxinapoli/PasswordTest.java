/*
 * Robolectric tests of password recovery by SMS. openRecovery waits until the main screen shows
 * its login buttons with the sync layout hidden, chooses the phone login and then opens the
 * recovery screen. Each test types a phone number and triggers the save menu action.
 */
package com.teldedex.taxinapoli;

import android.content.DialogInterface;
import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PasswordTest extends TaxiTestCase {

    @Test
    public void aKnownPhoneGetsThePasswordBySms() {
        PasswordActivity recovery = openRecovery();
        type(recovery, R.id.password_editText_phone, "3331234567");
        menu(recovery, R.id.password_action_save);
        idleUntil("sent", () -> dialogShows("Abbiamo inviato un SMS con la tua password al numero specificato."));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(recovery.isFinishing());
    }

    @Test
    public void anInvalidUnknownOrUnconfirmedPhoneIsRefused() {
        PasswordActivity recovery = openRecovery();
        // Five digits fail the phone check, and that refusal is read at once, with no wait for the
        // server.
        type(recovery, R.id.password_editText_phone, "33312");
        menu(recovery, R.id.password_action_save);
        assertEquals("Per proseguire è necessario inserire un recapito telefonico valido.", dialogText());
        press(DialogInterface.BUTTON_POSITIVE);

        String refusal = "Il numero inserito non è corretto oppure non è stato confermato.";
        // Two well-formed numbers that get the same server refusal; going by the test name, one is
        // unknown and one is not confirmed.
        for (String phone : new String[] { "3339876543", "3337654321" }) {
            type(recovery, R.id.password_editText_phone, phone);
            menu(recovery, R.id.password_action_save);
            idleUntil("refusal for " + phone, () -> dialogShows(refusal));
            press(DialogInterface.BUTTON_POSITIVE);
        }
        // The screen stays open because none of the three numbers was accepted.
        assertFalse(recovery.isFinishing());
    }

    private PasswordActivity openRecovery() {
        MainActivity main = launch(MainActivity.class);
        idleUntil("login buttons", () -> main.findViewById(R.id.main_layout_buttons).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.main_layout_sync).getVisibility() != View.VISIBLE);
        click(main, R.id.main_button_phone);
        // The recovery button only becomes visible after the phone login is chosen, so it is
        // polled before the click.
        idleUntil("recovery button", () -> main.findViewById(R.id.main_button_recovery).getVisibility() == View.VISIBLE);
        click(main, R.id.main_button_recovery);
        return follow(PasswordActivity.class);
    }
}
