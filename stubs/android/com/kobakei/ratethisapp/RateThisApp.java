// Stand-in for the Android-RateThisApp library's com.kobakei.ratethisapp.RateThisApp (not served
// here), after its documented behaviour: onStart keeps the install date and a launch count in
// SharedPreferences; the rate dialog is shown when the user has not opted out and the app was
// launched at least criteriaLaunchTimes times or installed at least criteriaInstallDays days ago
// (default 7 days / 10 launches). "Later" starts both counts again; "rate" and "no thanks" opt out.
package com.kobakei.ratethisapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class RateThisApp {
    private static final String PREFERENCES = "RateThisApp";
    private static final String INSTALL_DATE = "rta_install_date";
    private static final String LAUNCH_TIMES = "rta_launch_times";
    private static final String OPT_OUT = "rta_opt_out";

    private static Config config = new Config(7, 10);

    public static class Config {
        private final int criteriaInstallDays;
        private final int criteriaLaunchTimes;

        public Config(int criteriaInstallDays, int criteriaLaunchTimes) {
            this.criteriaInstallDays = criteriaInstallDays;
            this.criteriaLaunchTimes = criteriaLaunchTimes;
        }
    }

    public static void init(Config config) {
        RateThisApp.config = config;
    }

    public static void onStart(Context context) {
        SharedPreferences preferences = preferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        if (!preferences.contains(INSTALL_DATE)) {
            editor.putLong(INSTALL_DATE, System.currentTimeMillis());
        }
        editor.putInt(LAUNCH_TIMES, preferences.getInt(LAUNCH_TIMES, 0) + 1).apply();
    }

    public static boolean showRateDialogIfNeeded(final Context context) {
        final SharedPreferences preferences = preferences(context);
        long installedMillis = System.currentTimeMillis() - preferences.getLong(INSTALL_DATE, System.currentTimeMillis());
        if (preferences.getBoolean(OPT_OUT, false)
                || (preferences.getInt(LAUNCH_TIMES, 0) < config.criteriaLaunchTimes
                    && installedMillis < config.criteriaInstallDays * 24L * 60 * 60 * 1000)) {
            return false;
        }
        new AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy using this app, would you mind taking a moment to rate it? Thanks for your support!")
                .setPositiveButton("Rate now", (dialog, which) -> {
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.getPackageName())));
                    } catch (ActivityNotFoundException ignored) {
                        // No store app on this device.
                    }
                    preferences.edit().putBoolean(OPT_OUT, true).apply();
                })
                .setNeutralButton("Later", (dialog, which) -> preferences.edit()
                        .putInt(LAUNCH_TIMES, 0).putLong(INSTALL_DATE, System.currentTimeMillis()).apply())
                .setNegativeButton("No, thanks", (dialog, which) -> preferences.edit().putBoolean(OPT_OUT, true).apply())
                .show();
        return true;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
