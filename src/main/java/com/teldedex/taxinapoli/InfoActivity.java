/*
 * Shows the app name, version and build date, and holds a hidden pattern pad. A double tap on the
 * logo reveals the pad. A drawn pattern that matches one of four configured patterns stores a host
 * mode from 0 to 3 in the app preferences, forces a fresh first sync and closes the screen. Any
 * other pattern shows "KO" and clears the pad.
 */
package com.teldedex.taxinapoli;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.eftimoff.patternview.PatternView;
import com.teldedex.taxinapoli.classes.ActivityStack;
import com.teldedex.taxinapoli.classes.config.ConfigBase;
import com.teldedex.taxinapoli.classes.network.Network;

import java.util.Locale;

public class InfoActivity extends AppCompatActivity {
    private PatternView info_patternView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info);

        ActivityStack.push(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.img_logo8888_small);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        this.findViewById(R.id.info_logo).setOnTouchListener(new View.OnTouchListener() {
            // onDown must return true; otherwise the detector gets no further events from the logo
            // and never reports the double tap.
            GestureDetector detector = new GestureDetector(InfoActivity.this, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    InfoActivity.this.info_patternView.setVisibility(View.VISIBLE);
                    return super.onDoubleTap(e);
                }
            });

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });

        // Splits the six digits into groups of 1, 2 and 3, so 204001 becomes "2.04.001".
        String versionString = String.valueOf(204001);
        versionString = String.format(Locale.US, "%s.%s.%s", versionString.substring(0, 1), versionString.substring(1, 3), versionString.substring(3, 6));

        TextView info_text = (TextView) this.findViewById(R.id.info_text);
        info_text.setText(ConfigBase.kTaxiBundleFriendlyName + "\n" + versionString + " - " + ConfigBase.kTaxiBundleBuildDate);

        Button info_button_done = (Button) this.findViewById(R.id.info_button_done);
        info_button_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InfoActivity.this.finish();
            }
        });

        this.info_patternView = (PatternView) this.findViewById(R.id.info_patternView);
        this.info_patternView.setOnPatternDetectedListener(new PatternView.OnPatternDetectedListener() {
            @SuppressLint("CommitPrefEdits")
            @Override
            public void onPatternDetected() {
                // Each recognised pattern writes kTaxiUseDevHosts with commit, which writes
                // synchronously, before forceFirstSync runs, so the sync starts after the value is
                // stored. It then clears the pad, shows a toast and leaves through onBackPressed.
                final SharedPreferences sharedPref = InfoActivity.this.getSharedPreferences(getPackageName() + ".PREFERENCES", Context.MODE_PRIVATE);
                final SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                String message = "KO";
                switch (InfoActivity.this.info_patternView.getPatternString()) {
                    case ConfigBase.kTaxiPatternOne:
                        message = "Testing OFF";
                        sharedPrefEditor.putInt("kTaxiUseDevHosts", 0);
                        sharedPrefEditor.commit();
                        Network.service(InfoActivity.this.getApplicationContext()).forceFirstSync();
                        InfoActivity.this.info_patternView.clearPattern();
                        Toast.makeText(InfoActivity.this, message, Toast.LENGTH_SHORT).show();
                        InfoActivity.this.onBackPressed();
                        break;
                    case ConfigBase.kTaxiPatternTwo:
                        message = "Testing ON";
                        sharedPrefEditor.putInt("kTaxiUseDevHosts", 1);
                        sharedPrefEditor.commit();
                        Network.service(InfoActivity.this.getApplicationContext()).forceFirstSync();
                        InfoActivity.this.info_patternView.clearPattern();
                        Toast.makeText(InfoActivity.this, message, Toast.LENGTH_SHORT).show();
                        InfoActivity.this.onBackPressed();
                        break;
                    case ConfigBase.kTaxiPatternThree:
                        message = "Testing DEV";
                        sharedPrefEditor.putInt("kTaxiUseDevHosts", 2);
                        sharedPrefEditor.commit();
                        Network.service(InfoActivity.this.getApplicationContext()).forceFirstSync();
                        InfoActivity.this.info_patternView.clearPattern();
                        Toast.makeText(InfoActivity.this, message, Toast.LENGTH_SHORT).show();
                        InfoActivity.this.onBackPressed();
                        break;
                    case ConfigBase.kTaxiPatternFour:
                        message = "Testing DEV";
                        sharedPrefEditor.putInt("kTaxiUseDevHosts", 3);
                        sharedPrefEditor.commit();
                        Network.service(InfoActivity.this.getApplicationContext()).forceFirstSync();
                        InfoActivity.this.info_patternView.clearPattern();
                        Toast.makeText(InfoActivity.this, message, Toast.LENGTH_SHORT).show();
                        InfoActivity.this.onBackPressed();
                        break;
                    // An unrecognised pattern leaves the preference untouched and keeps the screen
                    // open so another attempt can be drawn.
                    default:
                        InfoActivity.this.info_patternView.clearPattern();
                        Toast.makeText(InfoActivity.this, message, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Clears and hides the pad on the way out, so the next double tap starts with an empty
        // pad.
        this.info_patternView.clearPattern();
        this.info_patternView.setVisibility(View.GONE);

        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        // Removes this activity from ActivityStack to match the push in onCreate.
        ActivityStack.remove(this);

        super.onDestroy();
    }
}
