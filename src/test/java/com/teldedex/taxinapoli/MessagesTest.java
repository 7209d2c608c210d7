/*
 * Checks messages that the server attaches to an account and shows after login. A message with a
 * link offers an action that opens the link while the app goes on to the map. A blocking message
 * closes the app. messageShown waits for the dialog that carries the message layout and checks its
 * text, and choose taps a listed action by its label. The server is restarted after each test,
 * because the added messages would otherwise still be there in later tests.
 */
package com.teldedex.taxinapoli;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessagesTest extends TaxiTestCase {

    @After
    public void restoreSeededAccounts() throws Exception {
        restartServer();
    }

    @Test
    public void aServerMessageActionOpensItsLinkAndTheAppGoesOn() {
        server.addMessage("mario.rossi@example.com", "Da oggi puoi pagare con la carta.", false, "https://www.example.com/carte");
        MainActivity main = loginByEmail("mario.rossi@example.com", "password1");
        AlertDialog message = messageShown("Da oggi puoi pagare con la carta.");
        choose(message, "Apri");

        follow(MapActivity.class);
        assertTrue(main.isFinishing());
        Intent link = shadowOf(app).getNextStartedActivity();
        // Skips the started intents until the ACTION_VIEW one; if none is left,
        // getNextStartedActivity returns null and the loop throws.
        while (!Intent.ACTION_VIEW.equals(link.getAction())) {
            link = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(Uri.parse("https://www.example.com/carte"), link.getData());
    }

    @Test
    public void aBlockingServerMessageClosesTheApp() {
        server.addMessage("mario.rossi@example.com", "Servizio sospeso per manutenzione.", true);
        MainActivity main = loginByEmail("mario.rossi@example.com", "password1");
        choose(messageShown("Servizio sospeso per manutenzione."), "Chiudi");

        idleFor(1500);
        assertTrue(main.isFinishing());
        // A blocking message starts nothing at all, not even the map.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private static AlertDialog messageShown(String text) {
        // The dialog must be a support AlertDialog, showing, and holding the message text view,
        // which sets it apart from other dialogs.
        idleUntil("message " + text, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.layout_message_textView_message) != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(text, ((TextView) dialog.findViewById(R.id.layout_message_textView_message)).getText().toString());
        return dialog;
    }

    private static void choose(AlertDialog dialog, String action) {
        ListView actions = dialog.getListView();
        for (int i = 0; i < actions.getAdapter().getCount(); i++) {
            // Labels are matched against String.valueOf of each adapter item. After the click the
            // main looper is idled so the action takes effect. An AssertionError is thrown if no
            // label matches.
            if (action.equals(String.valueOf(actions.getAdapter().getItem(i)))) {
                actions.performItemClick(actions.getAdapter().getView(i, null, actions), i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no action " + action);
    }
}
