package com.teldedex.taxinapoli;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.teldedex.taxinapoli.classes.network.gcm.QuickstartPreferences;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import taxiserver.TaxiServer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app against the stand-in taxi service: the JVM's http proxy points the app's fixed host
 * names at it. Each test starts from a fresh install (the app's process-wide statics are reset).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TaxiTestCase {

    protected static TaxiServer server;

    protected Application app;


    @Before
    public void startFresh() throws Exception {
        if (server == null) {
            server = TaxiServer.start(0, 0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.httpPort()));
        }
        serviceReachable(true);
        controllers.clear();
        Locale.setDefault(Locale.ITALY);
        app = RuntimeEnvironment.getApplication();
        resetStatics("com.teldedex.taxinapoli.classes.network.Network",
                "isSyncingConfig", false, "firstSyncDone", false, "mediaSyncOverride", false, "serviceTimestampOffset", 0L,
                "singleton", null, "databaseReference", null, "singletonContext", null, "connectivityManager", null,
                "taxiSSLHost", null, "taxiSSLContext", null, "taxiSSLHostnameVerifier", null, "splashScreen", null,
                "splashScreen_960", null, "lastKnownGCMToken", null, "menuAdditions", new JSONArray(), "splashScreenAvailableHandler", null);
        resetStatics("com.teldedex.taxinapoli.classes.database.Database", "singleton", null, "singletonContext", null);
        resetStatics("com.teldedex.taxinapoli.classes.config.ConfigBase", "kTaxiUseDevHosts", 0);
        resetStatics("com.teldedex.taxinapoli.PrivacyActivity", "isPositive", false);
        resetStatics("com.teldedex.taxinapoli.HistoryActivity", "shouldReload", false);
        resetStatics("com.teldedex.taxinapoli.MapActivity", "preRenderedBackground", null, "lastSelectedAddress", null, "lastCameraTarget", null);
        Field activities = com.teldedex.taxinapoli.classes.ActivityStack.class.getDeclaredField("activities");
        activities.setAccessible(true);
        ((List<?>) activities.get(null)).clear();
        SummaryActivity.resetSummary();
        SummaryFixedActivity.resetFixedSummary();
        OptionsActivity.resetOptions();
        PricingActivity.resetPricings();
        QuickstartPreferences.setBadgeCount(0);
    }

    private static void resetStatics(String className, Object... namesAndValues) throws Exception {
        Class<?> type = Class.forName(className);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            Field field = type.getDeclaredField((String) namesAndValues[i]);
            field.setAccessible(true);
            field.set(null, namesAndValues[i + 1]);
        }
    }

    /** Runs the main looper (and its clock) until the condition holds; the network answers on other threads. */
    protected static void idleUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    protected static void idleFor(long millis) {
        for (long waited = 0; waited < millis; waited += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    protected static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controller.windowFocusChanged(true);
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    private static final Map<Activity, ActivityController<?>> controllers = new LinkedHashMap<>();

    private static final Set<Activity> left = Collections.newSetFromMap(new WeakHashMap<>());

    /** The user leaves this screen for another one on top of it: Android pauses and stops it; Robolectric leaves it to the test. */
    protected static void leave(Activity activity) {
        controllers.get(activity).pause().stop();
        left.add(activity);
    }

    /** The user comes back to this screen (from the screen on top of it, or from the home screen), which restarts it. */
    protected static void comeBack(Activity activity) {
        if (!left.remove(activity)) {
            controllers.get(activity).pause().stop();
        }
        controllers.get(activity).restart().resume().topActivityResumed(true).windowFocusChanged(true);
        ShadowLooper.idleMainLooper();
    }

    /** The screen turns: Android destroys this activity and makes a new one in its place, which it returns. */
    protected static Activity rotate(Activity activity) {
        ActivityController<?> controller = controllers.remove(activity);
        controller.recreate();
        controllers.put(controller.get(), controller);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** The stand-in map of a screen's SupportMapFragment, once the screen has it (onMapReady is posted). */
    protected static GoogleMap googleMap(FragmentActivity activity, int fragmentId) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(fragmentId)).getMapAsync(ready -> map[0] = ready);
        idleUntil("map of " + activity.getClass().getSimpleName(), () -> map[0] != null);
        return map[0];
    }

    /** Grants the location permissions, puts the device at (lat, lng), logs in and waits for the map to centre there with its address. */
    protected MapActivity loginToMapAt(double lat, double lng) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location device = new Location(LocationManager.GPS_PROVIDER);
        device.setLatitude(lat);
        device.setLongitude(lng);
        device.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(device);
        loginByEmail("mario.rossi@example.com", "password1");
        MapActivity map = follow(MapActivity.class);
        GoogleMap googleMap = googleMap(map, R.id.map_gmaps_mainMap);
        idleUntil("map centred on the device with its address", () -> googleMap.getInfoWindowView() != null
                && Math.abs(googleMap.getCameraPosition().target.latitude - lat) < 1e-6
                && Math.abs(googleMap.getCameraPosition().target.longitude - lng) < 1e-6);
        return map;
    }

    /** Destroys the finished activities, as Android does soon after finish(). */
    protected static void destroyFinished() {
        for (Iterator<ActivityController<?>> it = controllers.values().iterator(); it.hasNext(); ) {
            ActivityController<?> controller = it.next();
            if (controller.get().isFinishing()) {
                Lifecycle.State state = ((LifecycleOwner) controller.get()).getLifecycle().getCurrentState();
                if (state.isAtLeast(Lifecycle.State.RESUMED)) {
                    controller.pause();
                }
                if (state.isAtLeast(Lifecycle.State.STARTED)) {
                    controller.stop();
                }
                controller.destroy();
                it.remove();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The app's process ends (every activity goes) and a new one starts: statics reset, files kept. */
    protected void restartApp() throws Exception {
        for (ActivityController<?> controller : controllers.values()) {
            controller.get().finish();
        }
        destroyFinished();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the old process's pending starts go with it
        }
        startFresh();
    }

    /** Starts the next activity of that class the app asked for (from any context), as Android would. */
    protected <T extends Activity> T follow(Class<T> expected) {
        Intent[] found = new Intent[1];
        idleUntil("start of " + expected.getSimpleName(), () -> {
            for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(expected.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return launch(expected, found[0]);
    }

    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        TextView message = dialog.findViewById(android.R.id.message);
        return message.getText().toString();
    }

    protected static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return false;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message != null && text.equals(message.getText().toString());
    }

    /** Starts the stand-in service afresh from its seed, for tests that change the seeded accounts. */
    protected static void restartServer() throws Exception {
        server.stop();
        server = TaxiServer.start(0, 0);
        System.setProperty("http.proxyPort", String.valueOf(server.httpPort()));
    }

    /**
     * Cuts or restores every new connection to the service (configuration, media and gateway), as
     * when the device loses its way to it: the connections then go through a proxy port nobody
     * listens on. Each test starts with the service reachable.
     */
    protected static void serviceReachable(boolean reachable) throws IOException {
        if (reachable) {
            System.setProperty("http.proxyPort", String.valueOf(server.httpPort()));
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            System.clearProperty("http.nonProxyHosts");
        } else {
            int nowhere;
            try (ServerSocket socket = new ServerSocket(0)) {
                nowhere = socket.getLocalPort();
            }
            System.setProperty("http.proxyPort", String.valueOf(nowhere));
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(nowhere));
            System.setProperty("http.nonProxyHosts", "");
        }
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the dialog on top. */
    protected static void press(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        (dialog instanceof android.support.v7.app.AlertDialog ? ((android.support.v7.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which)).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Chooses an item of the screen's options menu. */
    protected static void menu(Activity activity, int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        ShadowLooper.idleMainLooper();
    }

    /** The text a TextView (or Button, EditText) of the screen shows. */
    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The row a list shows for the position, as its adapter makes it. */
    protected static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Logs in from the login screen by e-mail and password, as a user does, and lands on the next screen. */
    protected MainActivity loginByEmail(String email, String password) {
        return loginByEmail(launch(MainActivity.class), email, password);
    }

    /** The same on a login screen already shown (after a logout, say). */
    protected MainActivity loginByEmail(MainActivity main, String email, String password) {
        idleUntil("login buttons", () -> main.findViewById(R.id.main_layout_login).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.main_layout_sync).getVisibility() != View.VISIBLE);
        click(main, R.id.main_button_email);
        idleUntil("login form", () -> main.findViewById(R.id.main_layout_form).getVisibility() == View.VISIBLE);
        type(main, R.id.main_editText_email, email);
        type(main, R.id.main_editText_password, password);
        click(main, R.id.main_button_login);
        return main;
    }
}
