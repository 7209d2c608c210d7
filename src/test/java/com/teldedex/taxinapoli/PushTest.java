/*
 * Robolectric tests of push messages about a ride. notificationIntent feeds the push listener
 * service a message for the active session, checks the badge and the single notification, then
 * sends its content intent and returns the MainActivity intent that follows. Each test launches
 * MainActivity with that intent and collects the activities the app starts with startedUntil, to
 * see whether history and the ride's detail open, with or without a fresh login. restartServer
 * after each test clears the sessions and tokens the tests create.
 */
package com.teldedex.taxinapoli;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.teldedex.taxinapoli.classes.database.Database;
import com.teldedex.taxinapoli.classes.network.gcm.GcmMessageListenerService;
import com.teldedex.taxinapoli.classes.network.gcm.QuickstartPreferences;
import com.teldedex.taxinapoli.classes.network.gcm.RegistrationIntentService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends TaxiTestCase {

    private static final String MARIO = "mario.rossi@example.com";

    @After
    public void restoreSeededAccounts() throws Exception {
        restartServer();
    }

    @Test
    public void afterLoginThePushTokenReachesTheServer() {
        loginByEmail(MARIO, "password1");
        follow(MapActivity.class);
        // The login starts the registration service, and Robolectric only records that start, so
        // the test runs the service itself.
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().handleIntent();
        idleUntil("push token on the server", () -> server.pushToken(MARIO) != null);
        assertTrue(server.pushToken(MARIO).length() > 0);
    }

    @Test
    public void aRideUpdateOpensThatRideWhileTheAppIsOpen() {
        loginByEmail(MARIO, "password1");
        follow(MapActivity.class);
        destroyFinished();

        Map<String, Object> ride = server.rides(MARIO).get(0);
        Intent opened = notificationIntent(ride);
        MainActivity main = launch(MainActivity.class, opened);
        // With the app already open, exactly two activities follow: history and then the ride's
        // detail.
        List<Intent> started = startedUntil(HistoryDetailActivity.class);
        assertEquals(2, started.size());
        showsTheRide(started, ride);
        // MainActivity finishes after starting them, since it only passes the notification on.
        assertTrue(main.isFinishing());
    }

    @Test
    public void aRideUpdateOpensThatRideAfterLoggingInWhenTheAppWasClosed() throws Exception {
        loginByEmail(MARIO, "password1");
        follow(MapActivity.class);
        // After the restart, launching with the notification intent must log in again, so
        // MapActivity comes first in the list.
        restartApp();

        Map<String, Object> ride = server.rides(MARIO).get(0);
        Intent opened = notificationIntent(ride);
        launch(MainActivity.class, opened);
        List<Intent> started = startedUntil(HistoryDetailActivity.class);
        assertEquals(MapActivity.class.getName(), started.get(0).getComponent().getClassName());
        // Skips the MapActivity entry so showsTheRide finds history and detail at indexes 0 and 1.
        showsTheRide(started.subList(1, started.size()), ride);
    }

    @Test
    public void anUpdateTheServiceRefusesToShowGivesItsText() throws Exception {
        loginByEmail(MARIO, "password1");
        follow(MapActivity.class);
        destroyFinished();

        Intent opened = notificationIntent(server.rides(MARIO).get(0));
        restartServer();   // the service restarts and no longer knows the session
        MainActivity main = launch(MainActivity.class, opened);
        idleUntil("refusal", () -> dialogShows("E' necessario accedere con un profilo differente per visualizzare gli aggiornamenti "
                + "per questa corsa."));
        assertFalse(main.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The notification is opened while the login screen shows: Android makes a new login screen, and the old one goes. */
    @Test
    public void aRideUpdateOpenedOnTheLoginScreenTakesItsPlace() throws Exception {
        loginByEmail(MARIO, "password1");
        follow(MapActivity.class);
        destroyFinished();
        Intent opened = notificationIntent(server.rides(MARIO).get(0));
        restartApp();
        synchronized (server) {
            // the automatic login's answer waits, so it cannot finish either screen first
            MainActivity login = launch(MainActivity.class);
            MainActivity main = launch(MainActivity.class, opened);
            assertTrue(login.isFinishing());
            assertFalse(main.isFinishing());
        }
    }

    /**
     * The service pushes the ride update to the user's session; the message raises the badge and
     * posts a notification. Returns the intent that opening the notification starts.
     */
    private Intent notificationIntent(Map<String, Object> ride) {
        Intent message = new Intent(app, GcmMessageListenerService.class);
        message.putExtra("from", "taxinapoli");
        message.putExtra("message", "Aggiornamento della tua corsa");
        // The session id is read from the local database's user with the active session, so the
        // message is for the user who is logged in.
        message.putExtra("session", Database.storage(app).userByActiveSession().get("var_utentesessioneid"));
        // In these tests, section RH together with the ride's int_richiestaid is what leads the
        // opened notification to that ride's history detail.
        message.putExtra("section", "RH");
        message.putExtra("id", String.valueOf(ride.get("int_richiestaid")));
        // Builds, creates and starts the service with the message, so it is handled on the test
        // thread.
        Robolectric.buildService(GcmMessageListenerService.class, message).create().startCommand(0, 1);

        // One message raises the badge to 1, and the notification carries the same count.
        assertEquals(1, QuickstartPreferences.getBadgeCount());
        List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals(1, notification.number);
        // Empties the recorded activity starts, so the next start read is the one the notification
        // causes.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what the app started before the notification is opened
        }
        try {
            notification.contentIntent.send();
        } catch (Exception ex) {
            // Sending a PendingIntent can throw the checked CanceledException; wrapping it fails
            // the test and keeps the cause.
            throw new AssertionError(ex);
        }
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        return opened;
    }

    /** History opens first (the badge goes back to 0), then that ride's detail. */
    private void showsTheRide(List<Intent> started, Map<String, Object> ride) {
        assertEquals(HistoryActivity.class.getName(), started.get(0).getComponent().getClassName());
        assertEquals(HistoryDetailActivity.class.getName(), started.get(1).getComponent().getClassName());
        launch(HistoryActivity.class, started.get(0));
        assertEquals(0, QuickstartPreferences.getBadgeCount());
        // The detail's subtitle must show the ride's var_richiestacorsaid.
        HistoryDetailActivity detail = launch(HistoryDetailActivity.class, started.get(1));
        assertEquals(ride.get("var_richiestacorsaid"), text(detail, R.id.historydetail_textView_subtitle6));
    }

    /** The activities the app starts until it starts one of that class, oldest first. */
    private List<Intent> startedUntil(Class<?> last) {
        List<Intent> started = new ArrayList<>();
        idleUntil("start of " + last.getSimpleName(), () -> {
            List<Intent> batch = new ArrayList<>();
            // getNextStartedActivity hands out the newest start first, so each batch is reversed
            // by inserting at 0 before it is appended, and the list stays oldest first: starts A
            // then B are read as B, A and stored as A, B.
            for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
                batch.add(0, next);
            }
            started.addAll(batch);
            // Stops as soon as the newest start collected is of the wanted class; activities
            // started after it are not collected.
            return !started.isEmpty() && started.get(started.size() - 1).getComponent().getClassName().equals(last.getName());
        });
        return started;
    }
}
