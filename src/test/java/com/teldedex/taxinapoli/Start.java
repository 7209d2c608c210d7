/*
 * Has no assertions. It grants location permissions and sets a GPS position, resolves the launcher
 * activity by class name, idles, and then draws the decor view into an ARGB bitmap that is written
 * out as a PNG.
 */
package com.teldedex.taxinapoli;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): runs the stand-in service, launches the manifest's launcher activity with a
 * simulated device position in Naples, and saves what the screen shows to target/start.png.
 * Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start extends TaxiTestCase {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // The location permissions are granted before launch so the screen can read the simulated
        // position without asking.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location naples = new Location(LocationManager.GPS_PROVIDER);
        naples.setLatitude(40.8359);
        naples.setLongitude(14.2488);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(naples);

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is loaded by name from the package manager's launch intent, hence the
        // unchecked cast.
        Activity screen = launch((Class<Activity>) Class.forName(launcher.getComponent().getClassName()), launcher);
        // The idle time is read from the start.millis system property, defaulting to 5000 ms.
        idleFor(Long.getLong("start.millis", 5000));

        View window = screen.getWindow().getDecorView();
        // The configured qualifier sets the window to 360 by 640 dp at xhdpi, which is two pixels
        // per dp, so the bitmap is 720 by 1280 pixels.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Start -> screen saved to target/start.png");
    }
}
