/*
 * Robolectric tests of confirming a phone number with the PIN sent by SMS, for a seeded account
 * whose phone is not yet confirmed. pinScreen logs in by e-mail, dismisses the reminder and
 * returns the PIN screen. Each test then types PINs read from the server through lastPin.
 * Confirming or resetting a PIN changes server data, so restoreSeededAccounts restarts the server
 * after every test and the next test starts from the seeded state.
 */
package com.teldedex.taxinapoli;

import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class PINTest extends TaxiTestCase {

    private static final String LUCIA = "lucia.bianchi@example.com";
    @After
    public void restoreSeededAccounts() throws Exception {
        restartServer();
    }

    /**
     * The same text is expected for a PIN that never matched and for a PIN that a reset has
     * replaced.
     */
    private static final String WRONG = "Il PIN inserito non è corretto. Controlla l'ultimo SMS ricevuto o richiedi un nuovo PIN.";

    @Test
    public void theRightPinConfirmsThePhoneAndTheUserLandsOnTheMap() {
        PINActivity pin = pinScreen();
        type(pin, R.id.pin_editText_pin, server.lastPin(LUCIA));
        click(pin, R.id.pin_button_confirm);
        idleUntil("confirmation", () -> dialogShows("Numero di cellulare confermato correttamente."));
        idleFor(1000); // the profile is synchronised by then
        // Counts the shown dialogs whose message view holds the confirmation text, so a second
        // copy of that dialog fails the test; the instanceof check passes over dialogs without a
        // TextView message.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog.findViewById(android.R.id.message) instanceof TextView
                && "Numero di cellulare confermato correttamente.".equals(((TextView) dialog.findViewById(android.R.id.message)).getText().toString())).count());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(pin.isFinishing());

        follow(MainActivity.class);
        follow(MapActivity.class);
        // The server records the confirmed phone as 1 in int_utenteconfermacellulare; the other
        // test checks that it stays 0 while only wrong PINs have been sent.
        assertEquals(1, server.user(LUCIA).get("int_utenteconfermacellulare"));
    }

    @Test
    public void aWrongPinIsRefusedAndOnlyTheNewestPinCounts() {
        PINActivity pin = pinScreen();
        // With the field still empty the refusal is read at once with dialogText, with no
        // idleUntil, unlike the refusals that need the server.
        click(pin, R.id.pin_button_confirm);
        assertEquals("E' necessario inserire il PIN ricevuto via SMS.", dialogText());
        press(DialogInterface.BUTTON_POSITIVE);

        String first = server.lastPin(LUCIA);
        // Picks a PIN that can never equal the issued one: 00000, or 11111 when the issued PIN is
        // itself 00000.
        type(pin, R.id.pin_editText_pin, first.equals("00000") ? "11111" : "00000");
        click(pin, R.id.pin_button_confirm);
        idleUntil("refusal", () -> dialogShows(WRONG));
        press(DialogInterface.BUTTON_POSITIVE);

        click(pin, R.id.pin_button_reset);
        idleUntil("new PIN", () -> dialogShows("Ti abbiamo inviato un nuovo PIN via SMS."));
        press(DialogInterface.BUTTON_POSITIVE);
        String second = server.lastPin(LUCIA);
        assertNotEquals(first, second);

        // The first PIN was right before the reset, and it must now be refused while the
        // confirmation flag stays 0.
        type(pin, R.id.pin_editText_pin, first);
        click(pin, R.id.pin_button_confirm);
        idleUntil("old PIN refused", () -> dialogShows(WRONG));
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(pin.isFinishing());
        assertEquals(0, server.user(LUCIA).get("int_utenteconfermacellulare"));

        type(pin, R.id.pin_editText_pin, second);
        click(pin, R.id.pin_button_confirm);
        idleUntil("confirmation", () -> dialogShows("Numero di cellulare confermato correttamente."));
    }

    private PINActivity pinScreen() {
        loginByEmail(LUCIA, "password1");
        idleUntil("phone reminder", () -> dialogShows("Per poter usufruire del servizio è necessario confermare il tuo numero di cellulare."));
        press(DialogInterface.BUTTON_POSITIVE);
        return follow(PINActivity.class);
    }
}
