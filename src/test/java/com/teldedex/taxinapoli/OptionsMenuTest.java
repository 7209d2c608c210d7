/*
 * Checks two options-menu items on the map screen. The exit item asks for confirmation, finishes
 * the map and opens the main screen on its login layout. It also logs the session out on the
 * server, which shows as the account's push token being cleared. The custom items take their
 * titles and links from the server's configuration, and tapping one starts a VIEW intent for its
 * link.
 */
package com.teldedex.taxinapoli;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;

import com.teldedex.taxinapoli.classes.network.gcm.RegistrationIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The items every screen's options menu shares: exit, and the links of the server's configuration. */
public class OptionsMenuTest extends TaxiTestCase {

    /**
     * The seeded account, used both to log in and to look up its push token on the server.
     */
    private static final String MARIO = "mario.rossi@example.com";

    @Test
    public void exitAsksThenLogsOutOnTheServerAndShowsTheLoginButtons() {
        loginByEmail(MARIO, "password1");
        MapActivity map = follow(MapActivity.class);
        // The push token sent after login is the server's record of this session's device.
        Robolectric.buildIntentService(RegistrationIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        // The server holds a push token for the account before the exit.
        idleUntil("push token", () -> server.pushToken(MARIO) != null);

        map.onOptionsItemSelected(new RoboMenuItem(R.id.map_action_exit));
        assertEquals("Uscendo sarà necessario effettuare nuovamente il login per usufruire del servizio e ricevere le "
                + "notifiche. Continuare?", dialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(map.isFinishing());
        MainActivity main = follow(MainActivity.class);
        // A logout on the server shows up as the account's push token being cleared.
        idleUntil("logout on the server", () -> server.pushToken(MARIO) == null);

        idleFor(1000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_layout_login).getVisibility());
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.main_layout_sync).getVisibility());
        // Drains every started intent and fails if any of them targets MapActivity; intents with
        // no component pass.
        for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
            assertFalse("started " + next, next.getComponent() != null && next.getComponent().getClassName().equals(MapActivity.class.getName()));
        }
    }

    @Test
    public void customItemsCarryTheConfigurationsLinksAndOpenThem() {
        loginByEmail(MARIO, "password1");
        MapActivity map = follow(MapActivity.class);
        Menu menu = new RoboMenu(map);
        map.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.map_action_custom1).isVisible());
        assertEquals("Sito web", menu.findItem(R.id.map_action_custom1).getTitle().toString());
        assertTrue(menu.findItem(R.id.map_action_custom2).isVisible());
        assertEquals("Contatti", menu.findItem(R.id.map_action_custom2).getTitle().toString());
        // The third and fourth custom items stay hidden.
        assertFalse(menu.findItem(R.id.map_action_custom3).isVisible());
        assertFalse(menu.findItem(R.id.map_action_custom4).isVisible());

        // Empties the queue of started activities so the next intent read is the one started by
        // the tap.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // skips what was started before the tap
        }
        map.onOptionsItemSelected(menu.findItem(R.id.map_action_custom2));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://www.example.com/contatti"), opened.getData());
    }
}
