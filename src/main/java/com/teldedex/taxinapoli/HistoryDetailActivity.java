/*
 * Shows one past taxi request, whose id is set beforehand through the static setHistoryRequestId,
 * by reading its record from local Database storage into requestData and drawing it on a static
 * map and a set of text views, and lets the user rate the ride, follow the taxi or ask to cancel
 * it. onCreate builds the dialogs and button handlers, then setUpMapIfNeeded and reload fill the
 * screen. While the activity is resumed, startRealtimeSync polls the service for this request,
 * reloads the record and redraws, and reschedules itself on the main looper until onPause or
 * onDestroy set shouldStopRealtimeSync. The options menu moves to other screens through
 * ActivityStack and shows up to four server-defined link items.
 */
package com.teldedex.taxinapoli;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.teldedex.taxinapoli.classes.ActivityStack;
import com.teldedex.taxinapoli.classes.SSU;
import com.teldedex.taxinapoli.classes.config.ConfigBase;
import com.teldedex.taxinapoli.classes.database.Database;
import com.teldedex.taxinapoli.classes.network.Network;
import com.teldedex.taxinapoli.classes.network.gcm.QuickstartPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryDetailActivity extends AppCompatActivity {
    /**
     * Stored record for historyRequestId, keyed by column name. It is replaced as a whole in
     * onCreate and after every sync. Both reload and the button handlers parse numbers out of it,
     * so the fields they read must be present and well formed.
     */
    private HashMap<String, String> requestData = new HashMap<>();
    /**
     * Static, so a caller sets it through setHistoryRequestId before starting this screen. It is
     * shared by every instance and is 0 until set.
     */
    private static int historyRequestId = 0;
    private GoogleMap mMap;
    private SupportMapFragment mMapFragment;
    /**
     * Created by setUpMap at ConfigBase.START. reload later moves it to the request's pickup
     * coordinates, and it exists only once the map is ready.
     */
    private Marker userLocationMarker;
    /**
     * Background for fixed-point requests, shown in the placeholder image that reload makes
     * visible only when int_richiestapuntofissoid is above 0.
     */
    private BitmapDrawable customizedBackground;
    /**
     * Modal progress window that cannot be cancelled. It is built once here and shown by
     * performDiscard while the cancel call runs.
     */
    private ProgressDialog waitForRequest;
    private AlertDialog noTaxiGPSAlert;
    /**
     * shouldStopRealtimeSync is raised by onPause and onDestroy. isSyncing is true while a
     * synchronizeHistory call is pending, and isSyncingScheduled is true while the next poll is
     * queued. onResume reads both flags so that a resume never starts a second polling loop.
     */
    private boolean shouldStopRealtimeSync, isSyncing, isSyncingScheduled;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historydetail);
        ActivityStack.push(this);
        // A failure to read the cached file only leaves customizedBackground null. The network
        // handler below can still supply an image later.
        try {
            customizedBackground = (BitmapDrawable) BitmapDrawable.createFromPath(getCacheDir() + "/" + "splash_960.jpg");
        } catch (Exception ex) {
            System.out.println("HistoryDetailActivity -> splash_960 error: " + ex.getMessage());
        }
        Network.service(getApplicationContext()).setSplashScreenAvailableHandler(new Network.SplashScreenAvailableHandler() {
            @Override
            public void onComplete(Bitmap image, Bitmap image_960) {
                // A newer network image replaces the cached one. The view is updated only when
                // some image is available.
                if (image_960 != null) customizedBackground = new BitmapDrawable(getResources(), image_960);
                if (customizedBackground != null)
                    ((ImageView) findViewById(R.id.historydetail_imageView_placeholder)).setImageDrawable(customizedBackground);
            }
        });
        waitForRequest = new ProgressDialog(this);
        waitForRequest.setIndeterminate(true);
        waitForRequest.setCancelable(false);
        waitForRequest.setMessage("Richiesta in corso");
        // Built once and reused by both taxi-GPS failure paths in the follow button handler.
        noTaxiGPSAlert = new AlertDialog.Builder(this)
                .setCancelable(true)
                .setTitle(R.string.app_name)
                .setMessage("Funzione al momento non disponibile")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        // The action bar depends on the theme, so it can be absent.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.img_logo8888_small);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        // Must run before reload, which parses the fields of this record.
        requestData = Database.storage(getApplicationContext()).historyRequest(null, historyRequestId);
        final Button
                historydetail_button_rate = (Button) findViewById(R.id.historydetail_button_rate),
                historydetail_button_taxi = (Button) findViewById(R.id.historydetail_button_taxi),
                historydetail_button_discard = (Button) findViewById(R.id.historydetail_button_discard);
        historydetail_button_rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ride can be rated only when all three rating fields are exactly the string
                // "0". A value such as "0.0" or "4" in any of them counts as already rated, and
                // the alert is shown instead.
                boolean canRate = true;
                canRate &= "0".equals(requestData.get("flt_richiestavalutazionecorsa"));
                canRate &= "0".equals(requestData.get("flt_richiestavalutazionetassista"));
                canRate &= "0".equals(requestData.get("flt_richiestavalutazioneservizio"));
                if (canRate) {
                    // RatingActivity receives the id through its static setter before it starts.
                    RatingActivity.setHistoryRequestId(historyRequestId);
                    final Intent intent = new Intent(HistoryDetailActivity.this, RatingActivity.class);
                    startActivity(intent);
                } else if (! isFinishing()) new AlertDialog.Builder(HistoryDetailActivity.this)
                        .setCancelable(true)
                        .setMessage("Non è più possibile esprimere giudizi su questa corsa.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
        historydetail_button_taxi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Response time is stored in Unix seconds. It is turned into milliseconds for Date
                // and divided back, then compared with the service clock, which is also in
                // seconds. For example, service 1000600 minus response 1000000 gives 600 s, which
                // is 10 minutes.
                final Date int_richiestadatarisposta = new Date(Long.valueOf(requestData.get("int_richiestadatarisposta")) * 1000L);
                long minutesFromResponse = (Network.service(getApplicationContext()).getServiceTimestamp() - (int_richiestadatarisposta.getTime() / 1000L)) / 60L;
                // Uses the same upper limit as allowFollow in reload, but this check has no lower
                // bound.
                if (minutesFromResponse <= ConfigBase.kTaxiGPSMaxMinutes) {
                    Network.service(HistoryDetailActivity.this).fetchTaxiGPS(historyRequestId, new Network.GPSSynchronizationHandler() {
                        @Override
                        public void onComplete(boolean success, double latitude, double longitude) {
                            // A latitude or longitude of exactly 0.0 is treated as no position,
                            // the same as a failed fetch.
                            if (success && latitude != 0.0 && longitude != 0.0) {
                                GPSTaxiActivity.setGpsTaxiHistoryRequestId(historyRequestId);
                                // The GPS screen is told whether the discard button is visible
                                // right now, so it can offer the same action.
                                GPSTaxiActivity.setShouldShowDiscardButton(historydetail_button_discard.getVisibility() == View.VISIBLE);
                                final Intent intent = new Intent(HistoryDetailActivity.this, GPSTaxiActivity.class);
                                startActivity(intent);
                            } else {
                                if (! isFinishing()) noTaxiGPSAlert.show();
                            }
                        }
                        @Override
                        public void onError(Exception ex) {
                            if (! isFinishing()) noTaxiGPSAlert.show();
                        }
                    });
                } else if (! isFinishing()) new AlertDialog.Builder(HistoryDetailActivity.this)
                        .setCancelable(true)
                        .setMessage("Non è più possibile seguire il taxi per questa corsa.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
        // Cancelling is confirmed first. Only the positive button calls performDiscard.
        historydetail_button_discard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (! isFinishing()) new AlertDialog.Builder(HistoryDetailActivity.this)
                        .setCancelable(true)
                        .setMessage("Sei sicuro di voler annullare questa corsa?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                performDiscard();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
        // The map is not ready yet at this point, so reload skips the marker update but still
        // fills every text field.
        setUpMapIfNeeded(); reload();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the stored notification badge count and applies that count to the launcher icon.
        QuickstartPreferences.setBadgeCount(0); ShortcutBadger.applyCount(this, QuickstartPreferences.getBadgeCount());
        if (customizedBackground != null)
            ((ImageView) findViewById(R.id.historydetail_imageView_placeholder)).setImageDrawable(customizedBackground);
        // reload redraws from the current requestData. Fresh data comes from the sync loop started
        // just below.
        setUpMapIfNeeded(); reload();
        // The stop flag is cleared first. If a poll from before the pause is still pending, its
        // callback sees the cleared flag and keeps that loop going, so no new loop is started.
        shouldStopRealtimeSync = false;
        if ((! isSyncing) && (! isSyncingScheduled))
            startRealtimeSync();
    }

    @Override
    protected void onPause() {
        // The loop stops at its next callback check. A network call already in flight still
        // completes and redraws once.
        shouldStopRealtimeSync = true;
        super.onPause();
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        // Keeps any pending sync callback from scheduling another poll after the screen is gone.
        shouldStopRealtimeSync = true;
        ActivityStack.remove(this);
        // A request still in flight must not leave its progress window behind.
        if (waitForRequest.isShowing()) waitForRequest.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_historydetail, menu);
        // The addresses item is hidden when the active session has a fixed point with id above 0.
        // A missing key leaves the id at 0 and the item visible.
        int int_utentepuntofissoid = 0;
        HashMap<String, String> fixedPoint = Database.storage(getApplicationContext()).fixedPointByActiveSession();
        if (fixedPoint.get("int_utentepuntofissoid") != null) int_utentepuntofissoid = Integer.valueOf(fixedPoint.get("int_utentepuntofissoid"));
        if (int_utentepuntofissoid > 0) {
            menu.findItem(R.id.historydetail_action_addresses).setVisible(false);
        }
        // Slots custom1 to custom4 are looked up by resource name at run time. A slot is visible
        // only when its index is below additionCount. For example, a count of 2 shows custom1 and
        // custom2 titled from getMenuAddition(0, "label") and getMenuAddition(1, "label"), and
        // hides the other two.
        int    additionCount = Network.service(getApplicationContext()).getMenuAdditionCount();
        String prefix = "historydetail";
        for (int item=0; item<4; item++) {
            int
                    resId = getResources().getIdentifier(prefix + "_action_custom" + String.valueOf(item+1), "id", getPackageName());
            if (resId > 0) menu.findItem(resId).setVisible(additionCount > item);
            if (item < additionCount) menu.findItem(resId).setTitle(Network.service(getApplicationContext()).getMenuAddition(item, "label"));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // catched stays true for every handled item. Only an exception in the default branch hands
        // the result to the superclass.
        boolean  catched = true; int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.historydetail_action_newrequest:
                // Clears the static state of the request-flow screens before a new request starts
                // on the map.
                SummaryActivity.resetSummary(); SummaryFixedActivity.resetFixedSummary(); OptionsActivity.resetOptions();
                PricingActivity.resetPricings(); final Intent intentMap = new Intent(this, MapActivity.class);
                // The map screen is started from the Runnable handed to ActivityStack.finishAll.
                // CLEAR_TOP with SINGLE_TOP reuses an instance already in the task instead of
                // stacking a new one.
                ActivityStack.finishAll(new Runnable() {
                    @Override
                    public void run() {
                        intentMap.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intentMap);
                    }
                });
                break;
            case R.id.historydetail_action_addresses:
                final Intent intentAddresses = new Intent(this, AddressesActivity.class);
                // Keeps the map screen while the rest of the stack is finished, then opens the
                // addresses screen.
                ActivityStack.finishAllExcept(MapActivity.class, new Runnable() {
                   @Override
                   public void run() {
                       intentAddresses.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                       startActivity(intentAddresses);
                   }
                });
                break;
            case R.id.historydetail_action_history:
                final Intent intentHistory = new Intent(this, HistoryActivity.class);
                // Keeps the history list so that CLEAR_TOP returns to it rather than creating a
                // new one.
                ActivityStack.finishAllExcept(HistoryActivity.class, new Runnable() {
                    @Override
                    public void run() {
                        intentHistory.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intentHistory);
                    }
                });
                break;
            case R.id.historydetail_action_terms:
                // Terms opens on top without finishing anything.
                final Intent intentTerms = new Intent(this, TermsActivity.class);
                startActivity(intentTerms);
                break;
            case R.id.historydetail_action_profile:
                final Intent intentProfile = new Intent(this, ProfileActivity.class);
                ActivityStack.finishAllExcept(MapActivity.class, new Runnable() {
                    @Override
                    public void run() {
                        intentProfile.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intentProfile);
                    }
                });
                break;
            case R.id.historydetail_action_exit:
                // Logging out tells the service, clears local session data, then finishes every
                // screen and returns to MainActivity.
                if (! isFinishing()) new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setMessage("Uscendo sarà necessario effettuare nuovamente il login per usufruire del servizio e ricevere le notifiche. Continuare?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Network.service(getApplicationContext()).requestLogout();
                                Database.storage(getApplicationContext()).performLogout();
                                final Intent intent = new Intent(HistoryDetailActivity.this, MainActivity.class);
                                ActivityStack.finishAll(new Runnable() {
                                    @Override
                                    public void run() {
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        startActivity(intent);
                                    }
                                });
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                break;
            default:
                // Custom link items land here. An entry name ending in "custom3" yields group "3",
                // which becomes index 2 for getMenuAddition(2, "url"), and that URL is opened with
                // ACTION_VIEW. Names without that ending do nothing and return true. Any
                // exception, such as an id with no resource name or no app for the URL, falls back
                // to the superclass.
                try {
                    String resName = getResources().getResourceEntryName(id);
                    Pattern regx = Pattern.compile("custom(\\d+)$"); Matcher regxMatcher = regx.matcher(resName);
                    if (regxMatcher.find()) {
                        final Intent sendIntent = new Intent(android.content.Intent.ACTION_VIEW);
                        sendIntent.setData(Uri.parse(Network.service(getApplicationContext()).getMenuAddition(Integer.valueOf(regxMatcher.group(1)) - 1, "url")));
                        startActivity(sendIntent);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    catched = super.onOptionsItemSelected(item);
                }
        }
        return catched;
    }

    /**
     * Called from both onCreate and onResume, so a second getMapAsync can be queued before the
     * first callback arrives.
     */
    private void setUpMapIfNeeded() {
        if (mMap == null) {
            mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.historydetail_gmaps_mainMap);
            mMapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    if (mMap != null) return; // an earlier callback already set the map up
                    mMap = googleMap; if (mMap != null) setUpMap();
                }
            });
        }
    }

    private void setUpMap() {
        // The map is a fixed preview: gestures are off, the camera sits at ConfigBase.START at
        // zoom 18, and the marker is anchored at its bottom center so the pin tip marks the point.
        // The marker stays at START until the next reload, which the sync loop triggers.
        mMap.getUiSettings().setAllGesturesEnabled(false);
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ConfigBase.START, 18.0f));
        userLocationMarker = mMap.addMarker(new MarkerOptions().position(ConfigBase.START).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_user)).anchor(0.5f, 1.0f));
    }

    private void reload() {
        RelativeLayout
                historydetail_layout_map = (RelativeLayout) findViewById(R.id.historydetail_layout_map);
        // The marker and camera are left alone until the map is ready. The camera moves only when
        // the stored pickup differs from the marker, so repeated reloads from polling do not
        // re-center it.
        if (mMap != null) {
            double srcLat = Double.valueOf(requestData.get("dbl_richiestaindirizzolatitudine"));
            double srcLon = Double.valueOf(requestData.get("dbl_richiestaindirizzolongitudine"));
            if ((userLocationMarker.getPosition().latitude != srcLat) || (userLocationMarker.getPosition().longitude != srcLon)) {
                LatLng position = new LatLng(srcLat, srcLon);
                userLocationMarker.setPosition(position);
                mMap.moveCamera(CameraUpdateFactory.newLatLng(position));
            }
        }
        ImageView
                historydetail_imageView_placeholder = (ImageView) findViewById(R.id.historydetail_imageView_placeholder);
        TextView
                historydetail_textView_subtitle1 = (TextView) findViewById(R.id.historydetail_textView_subtitle1),
                historydetail_textView_subtitle2 = (TextView) findViewById(R.id.historydetail_textView_subtitle2),
                historydetail_textView_subtitle3 = (TextView) findViewById(R.id.historydetail_textView_subtitle3),
                historydetail_textView_subtitle4 = (TextView) findViewById(R.id.historydetail_textView_subtitle4),
                historydetail_textView_subtitle5 = (TextView) findViewById(R.id.historydetail_textView_subtitle5),
                historydetail_textView_title6 = (TextView) findViewById(R.id.historydetail_textView_title6),
                historydetail_textView_subtitle6 = (TextView) findViewById(R.id.historydetail_textView_subtitle6),
                historydetail_textView_subtitle7 = (TextView) findViewById(R.id.historydetail_textView_subtitle7);
        ImageView
                historydetail_imageView_separator_3 = (ImageView) findViewById(R.id.historydetail_imageView_separator_3);
        RelativeLayout
                historydetail_layout_pricing = (RelativeLayout) findViewById(R.id.historydetail_layout_pricing);
        TextView
                historydetail_textView_subtitle8 = (TextView) findViewById(R.id.historydetail_textView_subtitle8),
                historydetail_textView_subtitle9 = (TextView) findViewById(R.id.historydetail_textView_subtitle9),
                historydetail_textView_discard = (TextView) findViewById(R.id.historydetail_textView_discard),
                historydetail_textView_payment = (TextView) findViewById(R.id.historydetail_textView_payment);
        LinearLayout
                historydetail_layout_ratings = (LinearLayout) findViewById(R.id.historydetail_layout_ratings);
        RatingBar
                historydetail_ratingBar_1 = (RatingBar) findViewById(R.id.historydetail_ratingBar_1),
                historydetail_ratingBar_2 = (RatingBar) findViewById(R.id.historydetail_ratingBar_2),
                historydetail_ratingBar_3 = (RatingBar) findViewById(R.id.historydetail_ratingBar_3);
        CheckedTextView
                historydetail_checkedTextView_1 = (CheckedTextView) findViewById(R.id.historydetail_checkedTextView_1);
        ImageView
                historydetail_imageView_separator_2 = (ImageView) findViewById(R.id.historydetail_imageView_separator_2);
        TextView
                historydetail_textView_feedback = (TextView) findViewById(R.id.historydetail_textView_feedback);
        ImageView
                historydetail_imageView_separator_1 = (ImageView) findViewById(R.id.historydetail_imageView_separator_1);
        Button
                historydetail_button_rate = (Button) findViewById(R.id.historydetail_button_rate),
                historydetail_button_taxi = (Button) findViewById(R.id.historydetail_button_taxi),
                historydetail_button_discard = (Button) findViewById(R.id.historydetail_button_discard);
        final String var_richiestatipo = requestData.get("var_richiestatipo");
        // A fixed-point request (id above 0) hides the map and shows the placeholder image; any
        // other request does the reverse.
        final int int_richiestapuntofissoid = Integer.valueOf(requestData.get("int_richiestapuntofissoid"));
        historydetail_layout_map.setVisibility((int_richiestapuntofissoid > 0) ? View.GONE : View.VISIBLE);
        historydetail_imageView_placeholder.setVisibility((int_richiestapuntofissoid > 0) ? View.VISIBLE : View.GONE);
        // Normal requests show "street, number, town". Fixed-point requests show the stored name
        // instead.
        String formattedAddressString = String.format("%s, %s, %s", requestData.get("var_richiestaindirizzostrada"), requestData.get("var_richiestaindirizzonumero"), requestData.get("var_richiestaindirizzocomune"));
        String var_richiestanominativo = requestData.get("var_richiestanominativo");
        historydetail_textView_subtitle1.setText(((int_richiestapuntofissoid > 0) ? var_richiestanominativo : formattedAddressString));
        historydetail_textView_subtitle2.setText(requestData.get("var_richiestaindirizzonote"));
        SimpleDateFormat
                formatDate = new SimpleDateFormat("EE, dd MMM yyyy", Locale.getDefault()),
                formatTime = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // Both timestamps are stored in seconds and are scaled to milliseconds for Date.
        final Date
                int_richiestadata = new Date(Long.valueOf(requestData.get("int_richiestadata")) * 1000L), int_richiestadatarisposta = new Date(Long.valueOf(requestData.get("int_richiestadatarisposta")) * 1000L);
        // Shows the request date as weekday, day, month and year, followed by "alle" and the HH:mm
        // time, in the device locale.
        historydetail_textView_subtitle3.setText(String.format("%s alle %s", formatDate.format(int_richiestadata), formatTime.format(int_richiestadata)));
        String var_richiestaopzioni = requestData.get("var_richiestaopzioni");
        try {
            // Lists only options whose IDCaratCorsa differs from ValDefault, one "TXDescrizione:
            // TXDesAppCliente" line each, then drops the final newline. If the text is not a JSON
            // array, the exception is swallowed and the raw text is kept. Blank text becomes
            // "Nessuno".
            JSONArray optionsArray = new JSONArray(var_richiestaopzioni);
            var_richiestaopzioni = "";
            for (int i=0, n=optionsArray.length(); i<n; ++i) {
                JSONObject option = optionsArray.getJSONObject(i);
                if (! option.get("IDCaratCorsa").toString().equals(option.get("ValDefault").toString()))
                    var_richiestaopzioni += String.format("%s: %s\n", option.get("TXDescrizione").toString(), option.get("TXDesAppCliente").toString());
            }
            var_richiestaopzioni = var_richiestaopzioni.replaceAll("\n$", "");
        } catch (Exception ignored) {}
        if (var_richiestaopzioni.trim().length() == 0) var_richiestaopzioni = "Nessuno";
        historydetail_textView_subtitle4.setText(var_richiestaopzioni);
        // Status is derived by the Database from the whole record. Below it is compared with
        // HISTORY_STATUS_CANCELLED and HISTORY_STATUS_ARCHIVED.
        int status = Database.storage(getApplicationContext()).historyRequestStatus(requestData);
        // Both an empty taxi code and a cancelled-taxi field of "NOTAXI" are shown as "Nessuno".
        boolean isNoTaxi = "NOTAXI".equals(requestData.get("var_richiestasiglataxiannullata").trim());
        String var_richiestasiglataxi = ((requestData.get("var_richiestasiglataxi").trim().length() == 0) || isNoTaxi) ? "Nessuno" : requestData.get("var_richiestasiglataxi");
        historydetail_textView_subtitle5.setText(var_richiestasiglataxi);
        // The heading switches when the request type equals the reservation type constant.
        historydetail_textView_title6.setText(var_richiestatipo.equals(String.valueOf(ConfigBase.kTaxiRequestTypeReservation)) ? "Codice prenotazione" : "Codice corsa");
        historydetail_textView_subtitle6.setText((requestData.get("var_richiestacorsaid").trim().length() == 0) ? "Nessuno" : requestData.get("var_richiestacorsaid"));
        historydetail_textView_subtitle9.setText((requestData.get("var_richiestaesito").trim().length() == 0) ? "Nessuna" : requestData.get("var_richiestaesito"));
        int int_richiestatempoarrivo = Integer.valueOf(requestData.get("int_richiestatempoarrivo"));
        // Arrival minutes are shown only when nonzero and the request is not cancelled; otherwise
        // "0" is shown.
        historydetail_textView_subtitle7.setText(((int_richiestatempoarrivo != 0) && status != Database.HISTORY_STATUS_CANCELLED) ? String.format("%d minuti", int_richiestatempoarrivo) : "0");
        boolean int_richiestacancellazione = "1".equals(requestData.get("int_richiestacancellazione")), int_richiestapagata = "1".equals(requestData.get("int_richiestapagata"));
        historydetail_textView_discard.setVisibility(int_richiestacancellazione ? View.VISIBLE : View.GONE);
        historydetail_textView_payment.setVisibility(int_richiestapagata ? View.VISIBLE : View.GONE);
        // Seconds and whole minutes since the response, measured on the service clock. Minutes
        // truncate, so 179 s gives 2. Both are negative when the response time is after the
        // service time, and allowFollow rules that case out.
        long secondsFromResponse = (Network.service(getApplicationContext()).getServiceTimestamp() - (int_richiestadatarisposta.getTime() / 1000L));
        long minutesFromResponse = (Network.service(getApplicationContext()).getServiceTimestamp() - (int_richiestadatarisposta.getTime() / 1000L)) / 60L;
        // A request with cancelled status counts as free and can never be discarded. Statuses
        // other than archived allow discarding with no time limit, and archived ones only below
        // kTaxiDiscardMaxSeconds. The cancellation flag blocks discarding in every case.
        final boolean isFreeRequest    = (status == Database.HISTORY_STATUS_CANCELLED);
        // With status 4 a request can only be discarded within 60 seconds of the response
        final  boolean allowDiscard = ((status == Database.HISTORY_STATUS_ARCHIVED && secondsFromResponse < ConfigBase.kTaxiDiscardMaxSeconds) || status != Database.HISTORY_STATUS_ARCHIVED) && ! int_richiestacancellazione && ! isFreeRequest;
        // The ride counts as rated as soon as any of the three fields is not exactly "0".
        final boolean hasRated = !("0".equals(requestData.get("flt_richiestavalutazionecorsa")) && "0".equals(requestData.get("flt_richiestavalutazionetassista")) && "0".equals(requestData.get("flt_richiestavalutazioneservizio")));
        // Rating needs !allowDiscard, so the rate and discard buttons are never visible together.
        final boolean allowRate = ! hasRated && ! int_richiestacancellazione && (status == Database.HISTORY_STATUS_ARCHIVED) && ! allowDiscard;
        historydetail_layout_ratings.setVisibility((hasRated ? View.VISIBLE: View.GONE));
        historydetail_button_rate.setVisibility((allowRate ? View.VISIBLE : View.GONE));
        // Following is allowed only from 0 up to kTaxiGPSMaxMinutes minutes after the response,
        // for archived requests without the cancellation flag.
        final boolean allowFollow = (minutesFromResponse <= ConfigBase.kTaxiGPSMaxMinutes) && (minutesFromResponse >= 0L) && ! int_richiestacancellazione && (status == Database.HISTORY_STATUS_ARCHIVED);
        historydetail_button_taxi.setVisibility((allowFollow ? View.VISIBLE : View.GONE));
        historydetail_button_discard.setVisibility((allowDiscard ? View.VISIBLE : View.GONE));
        // Reads back the visibilities set just above, so this must stay after them.
        historydetail_imageView_separator_1.setVisibility((historydetail_layout_ratings.getVisibility() == View.VISIBLE ||
                historydetail_button_rate.getVisibility() == View.VISIBLE || historydetail_button_taxi.getVisibility() == View.VISIBLE ||
                historydetail_button_discard.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);
        // Each rating field must parse as a float, and "0" gives an empty bar.
        historydetail_ratingBar_1.setRating(Float.valueOf(requestData.get("flt_richiestavalutazionecorsa")));
        historydetail_ratingBar_2.setRating(Float.valueOf(requestData.get("flt_richiestavalutazionetassista")));
        historydetail_ratingBar_3.setRating(Float.valueOf(requestData.get("flt_richiestavalutazioneservizio")));
        historydetail_checkedTextView_1.setChecked("1".equals(requestData.get("int_richiestatassistasgradito")));
        String var_richiestavalutazionetxt = requestData.get("var_richiestavalutazionetxt");
        boolean  hasFeedback = var_richiestavalutazionetxt.trim().length() > 0;
        historydetail_textView_feedback.setVisibility((hasFeedback ? View.VISIBLE : View.GONE));
        // The text is wrapped in curly quote entities and parsed as HTML, so markup inside the
        // feedback text is interpreted too.
        historydetail_textView_feedback.setText(Html.fromHtml("&ldquo;" + var_richiestavalutazionetxt + "&rdquo;"));
        historydetail_imageView_separator_2.setVisibility((hasFeedback ? View.VISIBLE : View.GONE));
        String pricingString = "";
        // Fixed-point price: MNImporto is in cents, so 1550 becomes 15.50, shown under the
        // Destinazione line. String.format uses the default locale, so the decimal separator may
        // be a comma. On any error the text stays empty while the section is still shown.
        if (int_richiestapuntofissoid > 0) try {
            JSONObject pricing = new JSONObject(requestData.get("var_richiestatariffa"));
            double pricingAmount = (double) (SSU.ifsetLong(pricing, "MNImporto")) / 100.0;
            pricingString = String.format("%s\n(€ %.2f)", pricing.get("Destinazione"), pricingAmount);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        historydetail_textView_subtitle8.setText(pricingString);
        historydetail_imageView_separator_3.setVisibility((int_richiestapuntofissoid > 0) ? View.VISIBLE : View.GONE);
        historydetail_layout_pricing.setVisibility((int_richiestapuntofissoid > 0) ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the progress window and asks the service to cancel the request. Every outcome
     * dismisses the progress window. onComplete also flags HistoryActivity for a reload, then
     * shows either a confirmation or a message that the time limit was passed. No local reload
     * happens here; the polling loop picks up the new state.
     */
    private void performDiscard() {
        waitForRequest.show();
        Network.service(getApplicationContext()).discardRequest(historyRequestId, new Network.SynchronizationHandler() {
            @Override
            public void onComplete(boolean success) {
                if (waitForRequest.isShowing()) waitForRequest.dismiss();
                HistoryActivity.setShouldReload(true);
                if (success) {
                    if (! isFinishing()) new AlertDialog.Builder(HistoryDetailActivity.this)
                            .setCancelable(true)
                            .setMessage("Richiesta di annullamento inviata correttamente. Rimani in questa sezione per conoscere in tempo reale lo stato di lavorazione.")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } else {
                    if (! isFinishing()) new AlertDialog.Builder(HistoryDetailActivity.this)
                            .setCancelable(true)
                            .setMessage("Richiesta di annullamento effettuata oltre il tempo massimo")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }
            @Override
            public void onError(Exception ex) {
                if (waitForRequest.isShowing()) waitForRequest.dismiss();
                ex.printStackTrace();
                if (! isFinishing()) new AlertDialog.Builder(HistoryDetailActivity.this)
                        .setCancelable(true)
                        .setMessage("Errore di comunicazione. Controlla di avere una connessione dati attiva.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
    }

    // Polls the request state: about every 5 seconds, or 2 seconds after an error
    private void startRealtimeSync() {
        // When stopped, the method returns at once and leaves isSyncing false.
        if (shouldStopRealtimeSync) return; else isSyncing = true;
        // A one-element array lets the callback replace the start time with the elapsed time.
        final long[] elapsed = { System.currentTimeMillis() };
        System.out.println("HistoryDetailActivity -> startRealtimeSync start");
        Network.service(getApplicationContext()).synchronizeHistory(historyRequestId, new Network.SynchronizationHandler() {
            @Override
            public void onComplete(boolean success) {
                // Runs even when success is false: the record is read again from storage and the
                // screen is redrawn, and the history list is flagged to reload.
                isSyncing = false; HistoryActivity.setShouldReload(true); requestData = Database.storage(getApplicationContext()).historyRequest(null, historyRequestId); reload();
                elapsed[0] = System.currentTimeMillis() - elapsed[0];
                System.out.println("HistoryDetailActivity -> startRealtimeSync end: " + elapsed[0] + " (ms)");
                // Aims for polls about 5 s apart, with a 10 ms minimum. A call taking 1200 ms
                // waits another 3800 ms, and one taking 7000 ms waits 10 ms.
                long delay = Math.max(5000L - elapsed[0], 10L);
                // Checked after the redraw, so a stopped loop still redraws once but schedules
                // nothing.
                if (shouldStopRealtimeSync) return;
                // postDelayed returns true when the task is queued, so the flag records whether a
                // next poll is actually pending.
                isSyncingScheduled = new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isSyncingScheduled = false; startRealtimeSync();
                    }
                }, delay);
            }
            @Override
            public void onError(Exception ex) {
                isSyncing = false; ex.printStackTrace();
                elapsed[0] = System.currentTimeMillis() - elapsed[0];
                // After an error the target gap is 2 s: a failed call taking 500 ms waits another
                // 1500 ms.
                long delay = Math.max(2000L - elapsed[0], 10L);
                if (shouldStopRealtimeSync) return;
                isSyncingScheduled = new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isSyncingScheduled = false; startRealtimeSync();
                    }
                }, delay);
            }
        });
    }

    /**
     * Must be called before this screen starts. Being static, the value also applies to any later
     * instance until changed.
     */
    public static void setHistoryRequestId(int requestId) {
        historyRequestId = requestId;
    }

}
