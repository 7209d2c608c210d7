package com.teldedex.taxinapoli;

import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PasswordTest extends TaxiTestCase {

    @Test
    public void aKnownPhoneGetsThePasswordBySms() {
        PasswordActivity recovery = openRecovery();
        type(recovery, R.id.password_editText_phone, "3331234567");
        send(recovery);
        idleUntil("sent", () -> dialogShows("Abbiamo inviato un SMS con la tua password al numero specificato."));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(recovery.isFinishing());
    }

    @Test
    public void anInvalidUnknownOrUnconfirmedPhoneIsRefused() {
        PasswordActivity recovery = openRecovery();
        type(recovery, R.id.password_editText_phone, "33312");
        send(recovery);
        assertEquals("Per proseguire è necessario inserire un recapito telefonico valido.", dialogText());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        String refusal = "Il numero inserito non è corretto oppure non è stato confermato.";
        for (String phone : new String[] { "3339876543", "3337654321" }) {
            type(recovery, R.id.password_editText_phone, phone);
            send(recovery);
            idleUntil("refusal for " + phone, () -> dialogShows(refusal));
            pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        }
        assertFalse(recovery.isFinishing());
    }

    private PasswordActivity openRecovery() {
        MainActivity main = launch(MainActivity.class);
        idleUntil("login buttons", () -> main.findViewById(R.id.main_layout_buttons).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.main_layout_sync).getVisibility() != View.VISIBLE);
        click(main, R.id.main_button_phone);
        idleUntil("recovery button", () -> main.findViewById(R.id.main_button_recovery).getVisibility() == View.VISIBLE);
        click(main, R.id.main_button_recovery);
        return follow(PasswordActivity.class);
    }

    /** The send item of the screen's options menu. */
    private static void send(PasswordActivity recovery) {
        RoboMenu menu = new RoboMenu(recovery);
        recovery.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.password_action_save);
        recovery.onOptionsItemSelected(item);
    }
}
