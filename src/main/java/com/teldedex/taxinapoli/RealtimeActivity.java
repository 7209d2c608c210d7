/*
 * Shows the live progress of one taxi request, the one in the static realtimeHistoryRequestId, as
 * three steps plus an info panel, by polling about every two seconds while the screen is in the
 * foreground. onResume calls initRealtime, which resets the steps and starts a poll chain in
 * startRealtimeSync. Each poll asks Network to synchronize the request, reads the stored status
 * back from Database, redraws the steps through setRealtimeStep and schedules the next poll.
 * onPause and onDestroy raise shouldStopRealtimeSync, and realtimeSyncChain drops polls that
 * belong to older chains. The mode, request id and background are static and shared by every
 * instance, so the setters must run before the activity resumes. The buttons and menu let the user
 * follow the taxi, cancel the request or leave; most of these exits first clear the static state
 * of the summary, options and pricing screens.
 */
package com.teldedex.taxinapoli;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldedex.taxinapoli.classes.ActivityStack;
import com.teldedex.taxinapoli.classes.SSU;
import com.teldedex.taxinapoli.classes.config.ConfigBase;
import com.teldedex.taxinapoli.classes.database.Database;
import com.teldedex.taxinapoli.classes.network.Network;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself on ActivityStack in onCreate and removes itself in onDestroy, and the menu
 * entries use that same stack to close screens before opening another one.
 */
public class RealtimeActivity extends AppCompatActivity {
   
    /**
     * Values for realtimeMode. With MODE_ONESHOT an accepted request already counts as finished,
     * so the third step and the done button appear without waiting for a taxi to be assigned.
     */
    public static final int MODE_NORMAL = 0;
    public static final int MODE_ONESHOT = 1;
    
    /**
     * Drawn behind the layout on each initRealtime, with the pat_background resource used when it
     * is null. Because the field is static, it applies to every later instance until it is
     * replaced.
     */
    private static Bitmap backgroundBitmap;
    
    /**
     * Static mode and request id, set through the setters at the end of the class and read by
     * every poll and button, so all instances track one request. realtimeMode starts at 0, which
     * is MODE_NORMAL.
     */
    private static int realtimeMode;
    private static int realtimeHistoryRequestId = 0;
    
    /**
     * Indeterminate and not cancelable; shown only while performDiscard waits for the server.
     */
    private ProgressDialog waitForRequest;
    /**
     * Built once in onCreate and shown again each time the taxi position is unavailable.
     */
    private AlertDialog noTaxiGPSAlert;
    
    /**
     * Set by onPause and onDestroy and cleared by initRealtime. It is checked before a poll starts
     * and before the next one is scheduled, so a poll already in flight still finishes and redraws
     * but schedules nothing.
     */
    private boolean shouldStopRealtimeSync;
    /**
     * Counts the poll chains started by initRealtime. A scheduled poll of an older chain does not
     * run, so a quick pause and resume leaves a single chain.
     */
    private int realtimeSyncChain;
    /**
     * Set to true on each resume and cleared when the user dismisses a sync error dialog. A run of
     * failed polls therefore prompts once per resume, and after that only the inline error text
     * appears.
     */
    private boolean shouldPromptRealtimeSyncError;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_realtime);
        
        // Save activity reference on stack
        
        ActivityStack.push(this);
        
        // Create wait-for-request dialog
        
        waitForRequest = new ProgressDialog(this);
        waitForRequest.setIndeterminate(true);
        waitForRequest.setCancelable(false);
        waitForRequest.setMessage("Richiesta in corso");
        
        // Create no-taxi-GPS dialog
        
        noTaxiGPSAlert = new AlertDialog.Builder(this).setCancelable(true).setTitle(R.string.app_name).
                setMessage("Funzione al momento non disponibile").
                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        
        // Initialize action bar with logo
        
        if(getSupportActionBar() != null) { 
            // The home button shows the small logo instead of the arrow, and the title is hidden.
            // Selecting the logo goes through onBackPressed in onOptionsItemSelected.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.img_logo8888_small);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        
        // Initialize taxi finder button
        
        Button realtime_button_taxi = (Button) findViewById(R.id.realtime_button_taxi);
        realtime_button_taxi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the stored request row. int_richiestadatarisposta is stored in seconds, so
                // it is scaled to milliseconds for Date and divided back on the next line.
                HashMap<String, String> requestData = Database.storage(getApplicationContext()).historyRequest(null, realtimeHistoryRequestId);
                Date int_richiestadatarisposta = new Date(Long.valueOf(requestData.get("int_richiestadatarisposta")) * 1000);
                // Minutes since int_richiestadatarisposta by the service clock. Example: a stored
                // 1000 and a service timestamp of 2800 give (2800 - 1000) / 60 = 30 minutes, and
                // integer division drops any remainder.
                long diffTime = (Network.service(getApplicationContext()).getServiceTimestamp() - (int_richiestadatarisposta.getTime() / 1000)) / 60; // minutes
                // The taxi position is fetched only within kTaxiGPSMaxMinutes of that time. Past
                // it, the user gets an alert and no state is reset.
                if(diffTime <= ConfigBase.kTaxiGPSMaxMinutes) {
                    // Clears the shared state of the summary, options and pricing screens before
                    // leaving for the map. The same four resets come before most exits from this
                    // screen.
                    SummaryActivity.resetSummary();
                    SummaryFixedActivity.resetFixedSummary();
                    OptionsActivity.resetOptions();
                    PricingActivity.resetPricings();
                    Network.service(RealtimeActivity.this).fetchTaxiGPS(realtimeHistoryRequestId, new Network.GPSSynchronizationHandler() {
                        @Override
                        public void onComplete(boolean success, double gpsLat, double gpsLng) {
                            // A zero latitude or longitude counts as no position, so a failed
                            // fetch and a missing fix both end in noTaxiGPSAlert.
                            if(success && gpsLat != 0 && gpsLng != 0) {
                                // GPSTaxiActivity takes its request id and discard option through
                                // static setters, so both are set before the intent starts it.
                                GPSTaxiActivity.setGpsTaxiHistoryRequestId(realtimeHistoryRequestId);
                                GPSTaxiActivity.setShouldShowDiscardButton(true);
                                // Go to GPS taxi
                                Intent intent = new Intent(RealtimeActivity.this, GPSTaxiActivity.class);
                                // CLEAR_TOP with SINGLE_TOP reuses a GPSTaxiActivity already in
                                // the task and drops the screens above it instead of stacking a
                                // new copy. This activity then finishes.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                                finish();
                            }else {
                                // Display no-taxi-GPS dialog
                                if(!isFinishing()) noTaxiGPSAlert.show();
                            }
                        }
                        
                        @Override
                        public void onError(Exception exception) {
                            // Display no-taxi-GPS dialog
                            if(!isFinishing()) noTaxiGPSAlert.show();
                        }
                    });
                }else {
                    // The isFinishing checks keep a dialog from being shown on an activity whose
                    // window is going away, which Android reports as an error.
                    if(!isFinishing()) {
                        new AlertDialog.Builder(RealtimeActivity.this).setCancelable(true).
                                setMessage("Non è più possibile seguire il taxi per questa corsa.").
                                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                    }
                }
            }
        });
        
        // Initialize discard button
        
        Button realtime_button_discard = (Button) findViewById(R.id.realtime_button_discard);
        realtime_button_discard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Display confirmation alert
                if(!isFinishing()) {
                    // Cancelling needs a yes/no confirmation, and only the yes button calls
                    // performDiscard.
                    new AlertDialog.Builder(RealtimeActivity.this).setCancelable(true).
                            setMessage("Sei sicuro di voler annullare questa corsa?").
                            setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Discard request
                            performDiscard();
                            dialog.dismiss();
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Dismiss confirmation alert
                            dialog.dismiss();
                        }
                    }).show();
                }
            }
        });
        
        // Initialize done button
        
        Button realtime_button_done = (Button) findViewById(R.id.realtime_button_done);
        realtime_button_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setRealtimeStep makes this button visible only once the request reaches a
                // finished state. The click clears the shared screen state and closes this
                // activity.
                SummaryActivity.resetSummary();
                SummaryFixedActivity.resetFixedSummary();
                OptionsActivity.resetOptions();
                PricingActivity.resetPricings();
                // Finish activity
                finish();
            }
        });
    }
    
    @Override
    protected void onResume() {
        // Each resume redraws from scratch, starts a new poll chain and re-arms the error prompt.
        super.onResume();
        // Set activity fields
        shouldPromptRealtimeSyncError = true;
        // Initialize activity
        initRealtime();
    }
    
    @Override
    protected void onPause() {
        // Stopping here means no polling runs while another screen covers this one; the next
        // onResume starts it again.
        super.onPause();
        // Set activity fields
        shouldStopRealtimeSync = true;
    }
    
    @Override
    public void onBackPressed() {
        // Also reached from the home button, so the shared screen state is cleared on either way
        // out.
        super.onBackPressed();
        SummaryActivity.resetSummary();
        SummaryFixedActivity.resetFixedSummary();
        OptionsActivity.resetOptions();
        PricingActivity.resetPricings();
        finish();
    }
    
    @Override
    protected void onDestroy() {
        // Set activity fields
        shouldStopRealtimeSync = true;
        // Remove activity reference on stack
        ActivityStack.remove(this);
        // A request still in flight must not leave its progress window behind.
        if(waitForRequest.isShowing()) waitForRequest.dismiss();
        super.onDestroy();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu
        
        getMenuInflater().inflate(R.menu.menu_realtime, menu);
        
        // A user counts as fixed-point when the active-session row has an int_utentepuntofissoid
        // above zero. A missing value counts as 0 and keeps the addresses entry.
        HashMap<String, String> fixedPoint = Database.storage(getApplicationContext()).fixedPointByActiveSession();
        int int_utentepuntofissoid = fixedPoint.get("int_utentepuntofissoid") == null ? 0 : Integer.valueOf(fixedPoint.get("int_utentepuntofissoid"));
        if(int_utentepuntofissoid > 0) {
            menu.findItem(R.id.realtime_action_addresses).setVisible(false); // Hide addresses for fixed-point users
        }
        
        // Add custom menu items from parameter object
        
        int menuCustomCount = Network.service(getApplicationContext()).getMenuAdditionCount();
        // Custom items are found by name, realtime_action_custom1 to realtime_action_custom4, so
        // the menu resource has to define ids with those names.
        String menuPrefix = "realtime";
        // Four slots, where item i+1 shows only when the service reports more than i additions.
        // Example: a count of 2 shows custom1 and custom2 with their labels and hides custom3 and
        // custom4; a count above 4 still shows only four.
        for(int i = 0; i < 4; i++) {
            int resourceId = getResources().getIdentifier(menuPrefix + "_action_custom" + String.valueOf(i + 1), "id", getPackageName());
            // getIdentifier returns 0 when no id has that name, and such a slot is skipped when
            // setting visibility.
            if(resourceId > 0) {
                menu.findItem(resourceId).setVisible(menuCustomCount > i);
            }
            if(i < menuCustomCount) { // Custom item entry exists
                menu.findItem(resourceId).setTitle(Network.service(getApplicationContext()).getMenuAddition(i, "label"));
            }
        }
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. 
        
        boolean result = true;
        
        int id = item.getItemId();
        
        switch (id) {
        // The up button behaves like back, including the state resets.
        case android.R.id.home: // Up
            onBackPressed();
            break;
        case R.id.realtime_action_newrequest: // New request
            SummaryActivity.resetSummary();
            SummaryFixedActivity.resetFixedSummary();
            OptionsActivity.resetOptions();
            PricingActivity.resetPricings();
            // The intent is built first and captured by the Runnable that is passed to
            // ActivityStack, which starts it. The variable is final for that capture.
            final Intent newRequestIntent = new Intent(RealtimeActivity.this, MapActivity.class);
            ActivityStack.finishAll(new Runnable() {
                @Override
                public void run() {
                    newRequestIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(newRequestIntent);
                }
            });
            break;
        case R.id.realtime_action_addresses: // Addresses book
            // Keeps MapActivity while closing the others. Unlike the neighbouring entries, this
            // one leaves the summary, options and pricing state as it is.
            final Intent addressesIntent = new Intent(RealtimeActivity.this, AddressesActivity.class);
            ActivityStack.finishAllExcept(MapActivity.class, new Runnable() {
                @Override
                public void run() {
                    addressesIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(addressesIntent);
                }
            });
            break;
        case R.id.realtime_action_history: // History
            SummaryActivity.resetSummary();
            SummaryFixedActivity.resetFixedSummary();
            OptionsActivity.resetOptions();
            PricingActivity.resetPricings();
            final Intent historyIntent = new Intent(RealtimeActivity.this, HistoryActivity.class);
            ActivityStack.finishAllExcept(MapActivity.class, new Runnable() {
                @Override
                public void run() {
                    historyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(historyIntent);
                }
            });
            break;
        case R.id.realtime_action_terms: // Terms
            SummaryActivity.resetSummary();
            SummaryFixedActivity.resetFixedSummary();
            OptionsActivity.resetOptions();
            PricingActivity.resetPricings();
            // Terms opens on top without closing anything, so this screen stays underneath it.
            startActivity(new Intent(RealtimeActivity.this, TermsActivity.class));
            break;
        case R.id.realtime_action_profile: // Profile
            SummaryActivity.resetSummary();
            SummaryFixedActivity.resetFixedSummary();
            OptionsActivity.resetOptions();
            PricingActivity.resetPricings();
            final Intent profileIntent = new Intent(RealtimeActivity.this, ProfileActivity.class);
            ActivityStack.finishAllExcept(MapActivity.class, new Runnable() {
                @Override
                public void run() {
                    profileIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(profileIntent);
                }
            });
            break;
        case R.id.realtime_action_exit: // Exit
            // Display confirmation alert
            if(!isFinishing()) {
                // Exit is confirmed first because it logs the user out.
                new AlertDialog.Builder(RealtimeActivity.this).setCancelable(true).
                        setMessage("Uscendo sarà necessario effettuare nuovamente il login per usufruire del servizio e ricevere le notifiche. Continuare?").
                        setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Request logout
                        SummaryActivity.resetSummary();
                        SummaryFixedActivity.resetFixedSummary();
                        OptionsActivity.resetOptions();
                        PricingActivity.resetPricings();
                        // Logout is requested from the server before local storage is logged out.
                        // Then every tracked screen is finished and MainActivity is opened.
                        Network.service(getApplicationContext()).requestLogout();
                        Database.storage(getApplicationContext()).performLogout();
                        // Go back to main activity
                        final Intent mainIntent = new Intent(RealtimeActivity.this, MainActivity.class);
                        ActivityStack.finishAll(new Runnable() { // Makes sure everything is finished
                            @Override
                            public void run() {
                                mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(mainIntent);
                            }
                        });
                        dialog.dismiss();
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismiss confirmation alert
                        dialog.dismiss();
                    }
                }).show();
            }
            break;
        // Any other id is taken as a custom item whose entry name ends in custom plus digits. For
        // example, realtime_action_custom3 gives group 3 and index 2, and that addition's url
        // opens with ACTION_VIEW.
        default: // Custom items
            try {
                String resourceEntryName = getResources().getResourceEntryName(id);
                Pattern regex = Pattern.compile("custom(\\d+)$");
                Matcher matcher = regex.matcher(resourceEntryName);
                // An entry name without that suffix does nothing, and the item is still reported
                // as handled.
                if(matcher.find()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(Network.service(getApplicationContext()).getMenuAddition(Integer.valueOf(matcher.group(1)) - 1, "url")));
                    startActivity(intent);
                }
            }catch(Exception ex) {
                // A failure here hands the item to the superclass. Examples are an id that has no
                // resource name, or no app being able to open the URL.
                ex.printStackTrace();
                // Let the super class handle it
                result = super.onOptionsItemSelected(item);
            }
            break;
        }
        return result;
    }
    
    /**
     * Resets the screen to its first state and starts a new poll chain. It is called from
     * onResume.
     */
    private void initRealtime() {
        RelativeLayout realtime_layout_root = (RelativeLayout) findViewById(R.id.realtime_layout_root);
        if(backgroundBitmap != null) {
            // setBackground exists only from API 16 (JELLY_BEAN), so older versions use
            // setBackgroundDrawable.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                realtime_layout_root.setBackgroundDrawable(new BitmapDrawable(getResources(), backgroundBitmap));
            }else {
                realtime_layout_root.setBackground(new BitmapDrawable(getResources(), backgroundBitmap));
            }
        }else {
            realtime_layout_root.setBackgroundResource(R.drawable.pat_background);
        }
        // All three steps start hidden, with the spinner shown and the icon hidden. Each call
        // leaves isCompleted false, so the done button ends up hidden.
        setRealtimeStep(0, false, false, true);
        setRealtimeStep(1, false, false, true);
        setRealtimeStep(2, false, false, true);
        TextView realtime_textView_info = (TextView) findViewById(R.id.realtime_textView_info);
        realtime_textView_info.setText(""); // Reset text view info
        // The flag has to be cleared before startRealtimeSync runs, because that method returns at
        // once while the flag is set. Bumping the chain first makes any poll scheduled by the
        // previous chain skip itself.
        shouldStopRealtimeSync = false;
        realtimeSyncChain++;
        startRealtimeSync();
    }
    
    /**
     * Runs one poll: fetch, redraw from storage, then schedule the next poll. The chain number is
     * captured so the scheduled Runnable can tell whether a newer initRealtime has started another
     * chain.
     */
    private void startRealtimeSync() {
        if(!shouldStopRealtimeSync) {
            // An array, so the anonymous handler can replace the start time with the elapsed time.
            final long[] timeKeep = { System.currentTimeMillis() };
            final int chain = realtimeSyncChain;
            System.out.println("RealtimeActivity -> startRealtimeSync start");
            // The handlers update views, which Android allows only on the main thread. The next
            // poll is posted to the main looper.
            Network.service(getApplicationContext()).synchronizeHistory(realtimeHistoryRequestId, new Network.SynchronizationHandler() {
                @Override
                public void onComplete(boolean success) {
                    TextView realtime_textView_error = (TextView) findViewById(R.id.realtime_textView_error);
                    // Any completed sync, even an unsuccessful one, hides the inline error that
                    // onError shows.
                    realtime_textView_error.setVisibility(View.GONE); // Hide error message
                    // The status comes from storage, not from the sync result. A failed sync
                    // therefore redraws the last stored state, and because success feeds
                    // isSuccessful, the completed steps show error icons.
                    int status = Database.storage(getApplicationContext()).historyRequestStatus(realtimeHistoryRequestId);
                    TextView realtime_textView_step3 = (TextView) findViewById(R.id.realtime_textView_step3);
                    Button realtime_button_taxi = (Button) findViewById(R.id.realtime_button_taxi);
                    Button realtime_button_discard = (Button) findViewById(R.id.realtime_button_discard);
                    // A status with no case below leaves the views unchanged, and polling goes on
                    // either way.
                    switch(status) {
                    case Database.HISTORY_STATUS_PROCESSING:
                        // Processing: only the confirmation step shows, and it is still spinning.
                        setRealtimeStep(0, true, false, success);
                        setRealtimeStep(1, false, false, success);
                        setRealtimeStep(2, false, false, success);
                        realtime_button_discard.setVisibility(View.VISIBLE);
                        break;
                    case Database.HISTORY_STATUS_ACCEPTED:
                        setRealtimeStep(0, true, true, success);
                        realtime_button_discard.setVisibility(View.VISIBLE);
                        // In one-shot mode an accepted request is final. The assignment step stays
                        // hidden but completed, the completion step shows the confirmation text,
                        // and the follow-taxi button is hidden. If the sync failed, the normal
                        // branch runs instead.
                        if(success && realtimeMode == MODE_ONESHOT) {
                            setRealtimeStep(1, false, true, true);
                            setRealtimeStep(2, true, true, true);
                            HashMap<String, String> requestData = Database.storage(getApplicationContext()).historyRequest(null, realtimeHistoryRequestId);
                            String var_richiestatipo = requestData.get("var_richiestatipo");
                            // var_richiestatipo is compared as a string with
                            // kTaxiRequestTypeReservation to choose the reservation wording.
                            realtime_textView_step3.setText(String.format("%s confermata", var_richiestatipo.equals(String.valueOf(ConfigBase.kTaxiRequestTypeReservation)) ? "Prenotazione" : "Richiesta"));
                            TextView realtime_textView_info = (TextView) findViewById(R.id.realtime_textView_info);
                            realtime_textView_info.setText(Html.fromHtml("La tua prenotazione è stata presa in carico. " +
                                    "Riceverai un messaggio di conferma presso la tua casella di posta elettronica."));
                            realtime_button_taxi.setVisibility(View.GONE);
                            realtime_button_discard.setVisibility(View.VISIBLE);
                        }else {
                            // Otherwise the assignment step shows with its spinner, and the
                            // completion step stays hidden.
                            setRealtimeStep(1, true, false, success);
                            setRealtimeStep(2, false, false, success);
                        }
                        break;
                    case Database.HISTORY_STATUS_ARCHIVED:
                        // Archived: all three steps are completed, and after a successful sync
                        // that also makes the done button visible.
                        setRealtimeStep(0, true, true, success);
                        setRealtimeStep(1, true, true, success);
                        setRealtimeStep(2, true, true, success);
                        HashMap<String, String> requestData = Database.storage(getApplicationContext()).historyRequest(null, realtimeHistoryRequestId);
                        String var_richiestatipo = requestData.get("var_richiestatipo");
                        // int_richiestadata is stored in seconds. Multiplying by 1000 gives the
                        // milliseconds Date needs, and the result is formatted in the default
                        // locale.
                        Date int_richiestadata = new Date(Long.valueOf(requestData.get("int_richiestadata")) * 1000);
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                        String var_richiestasiglataxi = requestData.get("var_richiestasiglataxi");
                        int int_richiestatempoarrivo = Integer.valueOf(requestData.get("int_richiestatempoarrivo"));
                        String var_richiestacorsaid = requestData.get("var_richiestacorsaid");
                        realtime_textView_step3.setText(String.format("%s confermata", var_richiestatipo.equals(String.valueOf(ConfigBase.kTaxiRequestTypeReservation)) ? "Prenotazione" : "Richiesta"));
                        TextView realtime_textView_info = (TextView) findViewById(R.id.realtime_textView_info);
                        // The date line appears only for reservations, while the other lines
                        // always appear. Html.fromHtml renders the bold tags and line breaks.
                        realtime_textView_info.setText(Html.fromHtml(
                                String.format("Ti è stato assegnato il taxi con sigla: <b>%s</b><br/>", var_richiestasiglataxi) +
                                String.format("Arriva in: <b>%d minuti</b><br/>", int_richiestatempoarrivo) +
                                (var_richiestatipo.equals(String.valueOf(ConfigBase.kTaxiRequestTypeReservation)) ? String.format("In data: <b>%s alle %s</b><br/>", dateFormat.format(int_richiestadata), timeFormat.format(int_richiestadata)) : "") +
                                String.format("Codice %s: <b>%s</b><br/>", var_richiestatipo.equals(String.valueOf(ConfigBase.kTaxiRequestTypeReservation)) ? "prenotazione" : "corsa", var_richiestacorsaid)));
                        // The follow-taxi button is shown here, but its click still checks the
                        // kTaxiGPSMaxMinutes window.
                        realtime_button_taxi.setVisibility(View.VISIBLE);
                        realtime_button_discard.setVisibility(View.VISIBLE);
                        break;
                    case Database.HISTORY_STATUS_CANCELLED:
                        // Cancelled: the confirmation and assignment steps are hidden but
                        // completed, and the outcome shows under the completion step. Both action
                        // buttons are hidden because nothing is left to follow or cancel.
                        setRealtimeStep(0, false, true, success);
                        setRealtimeStep(1, false, true, success);
                        setRealtimeStep(2, true, true, success);
                        // requestData and the other locals declared in the archived case share the
                        // switch scope, so they are reassigned here instead of declared again.
                        requestData = Database.storage(getApplicationContext()).historyRequest(null, realtimeHistoryRequestId);
                        var_richiestatipo = requestData.get("var_richiestatipo");
                        int int_richiestapuntofissoid = 0;
                        String pricing = "";
                        // A failure at any point keeps the values set so far. If
                        // int_richiestapuntofissoid does not parse, the address line is used and
                        // pricing stays empty.
                        try {
                            int_richiestapuntofissoid = Integer.valueOf(requestData.get("int_richiestapuntofissoid"));
                            JSONObject pricingJson = new JSONObject(requestData.get("var_richiestatariffa"));
                            // MNImporto is in hundredths, so 1250 gives 12.50, which is printed
                            // with the euro sign after Destinazione.
                            double amount = SSU.ifsetLong(pricingJson, "MNImporto") / 100.0;
                            pricing = String.format("%s (\u20AC %.2f)", pricingJson.get("Destinazione"), amount);
                        }catch(Exception ex) {}
                        String var_richiestanominativo = requestData.get("var_richiestanominativo");
                        String var_richiestaindirizzostrada = requestData.get("var_richiestaindirizzostrada");
                        String var_richiestaindirizzonumero = requestData.get("var_richiestaindirizzonumero");
                        String var_richiestaindirizzocomune = requestData.get("var_richiestaindirizzocomune");
                        int_richiestadata = new Date(Long.valueOf(requestData.get("int_richiestadata")) * 1000);
                        dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                        timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                        String var_richiestaopzioni = requestData.get("var_richiestaopzioni");
                        // Builds one line for each entry whose IDCaratCorsa differs from
                        // ValDefault, as TXDescrizione: TXDesAppCliente, with a comma and line
                        // break between lines. Two such entries give "A: x,<br>\nB: y" once the
                        // trailing separator is stripped.
                        try {
                            JSONArray jsonArray = new JSONArray(var_richiestaopzioni);
                            var_richiestaopzioni = "";
                            for(int i = 0, n = jsonArray.length(); i < n; i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                if(!jsonObject.get("IDCaratCorsa").toString().equals(jsonObject.get("ValDefault").toString())) {
                                    var_richiestaopzioni += jsonObject.get("TXDescrizione").toString() + ": " + jsonObject.get("TXDesAppCliente").toString() + ",<br>\n";
                                }
                            }
                            var_richiestaopzioni = var_richiestaopzioni.replaceAll(",<br>\n$", "");
                        }catch(Exception ex) {}
                        // An empty result, including an array where every entry keeps its default,
                        // shows Nessuno. If the array does not parse, the stored string is kept
                        // unchanged.
                        if(var_richiestaopzioni.trim().length() == 0) {
                            var_richiestaopzioni = "Nessuno";
                        }
                        String var_richiestasiglataxiannullata = requestData.get("var_richiestasiglataxiannullata");
                        String var_richiestaesito = requestData.get("var_richiestaesito");
                        realtime_textView_step3.setText(String.format("Esito %s", var_richiestatipo.equals(String.valueOf(ConfigBase.kTaxiRequestTypeReservation)) ? "prenotazione" : "richiesta"));
                        realtime_textView_info = (TextView) findViewById(R.id.realtime_textView_info);
                        // The heading label is chosen by comparing with kTaxiRequestTypeNormal.
                        // The body shows var_richiestanominativo and the tariff for fixed-point
                        // requests and the street address otherwise. The reason line uses
                        // var_richiestaesito when it is not blank, and
                        // var_richiestasiglataxiannullata otherwise.
                        realtime_textView_info.setText(Html.fromHtml(
                                String.format("%s<b>%s alle %s</b><br/><br/>", var_richiestatipo.equals(String.valueOf(ConfigBase.kTaxiRequestTypeNormal)) ? "Richiesta del: " : "Prenotazione per il: ", dateFormat.format(int_richiestadata), timeFormat.format(int_richiestadata)) +
                                (int_richiestapuntofissoid > 0 ? String.format("<b>%s</b><br/><br/>Tariffa:<br/><b>%s</b><br/><br/>", var_richiestanominativo, pricing) : String.format("<b>%s, %s, %s</b><br/><br/>", var_richiestaindirizzostrada, var_richiestaindirizzonumero, var_richiestaindirizzocomune)) +
                                String.format("Accessori:<br/><b>%s</b><br/><br/>", var_richiestaopzioni) +
                                String.format("Questa %s <b>non è stata evasa</b>.<br/>", var_richiestatipo.equals(String.valueOf(ConfigBase.kTaxiRequestTypeReservation)) ? "prenotazione" : "richiesta") +
                                String.format("Motivo: <b>%s</b>", var_richiestaesito.trim().length() != 0 ? var_richiestaesito : var_richiestasiglataxiannullata)));
                        realtime_button_taxi.setVisibility(View.GONE);
                        realtime_button_discard.setVisibility(View.GONE);
                        break;
                    }
                    // From here on, timeKeep holds how long this poll took.
                    timeKeep[0] = System.currentTimeMillis() - timeKeep[0];
                    System.out.println("RealtimeActivity -> startRealtimeSync end: " + timeKeep[0] + " (ms)");
                    // Times the next poll so polls start about two seconds apart, but at least 10
                    // ms after this one ends. A poll that took 1500 ms waits 500 ms; one that took
                    // 2600 ms waits 10 ms.
                    long postDelayMillis = Math.max(2000 - timeKeep[0], 10);
                    // Schedule new realtime sync
                    if(!shouldStopRealtimeSync) new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Runs only for the latest chain, and startRealtimeSync then checks
                            // the stop flag again.
                            if(chain == realtimeSyncChain) startRealtimeSync();
                        }
                    }, postDelayMillis);
                }
                
                @Override
                public void onError(Exception exception) {
                    // A failed poll is retried on the same two-second rhythm, so polling keeps
                    // going while the connection is lost.
                    exception.printStackTrace();
                    timeKeep[0] = System.currentTimeMillis() - timeKeep[0];
                    System.out.println("RealtimeActivity -> startRealtimeSync end: " + timeKeep[0] + " (ms)");
                    long postDelayMillis = Math.max(2000 - timeKeep[0], 10);
                    // Schedule new realtime sync
                    if(!shouldStopRealtimeSync) new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(chain == realtimeSyncChain) startRealtimeSync();
                        }
                    }, postDelayMillis);
                    // Display error message
                    if(!isFinishing() && hasWindowFocus() && shouldPromptRealtimeSyncError) {
                        // The dialog shows only while this window has focus, so it does not stack
                        // over another dialog. It also shows only if no error dialog has been
                        // dismissed since the last resume.
                        new AlertDialog.Builder(RealtimeActivity.this).setCancelable(false).
                                setMessage("Errore di comunicazione. Controlla di avere una connessione dati attiva.").
                                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                shouldPromptRealtimeSyncError = false;
                                dialog.dismiss();
                            }
                        }).show();
                    }
                    // Show error message
                    TextView realtime_textView_error = (TextView) findViewById(R.id.realtime_textView_error);
                    // The inline error stays until a later poll completes.
                    realtime_textView_error.setVisibility(View.VISIBLE);
                }
            });
        }
    }
    
    /**
     * Sets the views of one step. The step row follows isVisible. For steps 0 and 1, a spinner
     * shows until isCompleted, and then a check or error icon chosen by isSuccessful. Step 2 has
     * only its row.
     */
    private void setRealtimeStep(int step, boolean isVisible, boolean isCompleted, boolean isSuccessful) {
        // Update done button
        Button realtime_button_done = (Button) findViewById(R.id.realtime_button_done);
        // Update views based on step
        switch(step) {
        case 0: // Confirmation
            LinearLayout realtime_layout_step1 = (LinearLayout) findViewById(R.id.realtime_layout_step1);
            realtime_layout_step1.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            ProgressBar realtime_progressBar_step1 = (ProgressBar) findViewById(R.id.realtime_progressBar_step1);
            realtime_progressBar_step1.setVisibility(isCompleted ? View.GONE : View.VISIBLE);
            ImageView realtime_imageView_step1 = (ImageView) findViewById(R.id.realtime_imageView_step1);
            realtime_imageView_step1.setImageResource(isSuccessful ? R.drawable.ic_checkmark : R.drawable.ic_error);
            realtime_imageView_step1.setVisibility(isCompleted ? View.VISIBLE : View.GONE);
            break;
        case 1: // Assignment
            LinearLayout realtime_layout_step2 = (LinearLayout) findViewById(R.id.realtime_layout_step2);
            realtime_layout_step2.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            ProgressBar realtime_progressBar_step2 = (ProgressBar) findViewById(R.id.realtime_progressBar_step2);
            realtime_progressBar_step2.setVisibility(isCompleted ? View.GONE : View.VISIBLE);
            ImageView realtime_imageView_step2 = (ImageView) findViewById(R.id.realtime_imageView_step2);
            realtime_imageView_step2.setImageResource(isSuccessful ? R.drawable.ic_checkmark : R.drawable.ic_error);
            realtime_imageView_step2.setVisibility(isCompleted ? View.VISIBLE : View.GONE);
            break;
        case 2: // Completion
            LinearLayout realtime_layout_step3 = (LinearLayout) findViewById(R.id.realtime_layout_step3);
            realtime_layout_step3.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            break;
        }
        // Each call sets the done button from its own arguments alone, so the last call in a
        // sequence decides it. The button shows only for a successful, completed step at index 2,
        // or at any index in one-shot mode. Example: the archived case's final call (2, true,
        // true, success) shows it when the sync succeeded.
        realtime_button_done.setVisibility(isSuccessful && isCompleted && step >= (realtimeMode == MODE_ONESHOT ? 0 : 2) ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Sends the cancel request for the tracked id while the progress dialog blocks input. Polling
     * keeps running, so a status change stored after the sync shows on the next redraw.
     */
    private void performDiscard() {
        // Display wait-for-discard progress
        waitForRequest.show();
        Network.service(getApplicationContext()).discardRequest(realtimeHistoryRequestId, new Network.SynchronizationHandler() {
            @Override
            public void onComplete(boolean success) {
                // Hide wait-for-discard progress
                if(waitForRequest.isShowing()) waitForRequest.dismiss();
                // A completed call without success shows the alert about the maximum time being
                // passed; only onError reports a connection problem.
                if(success) {
                    // Display alert
                    if(!isFinishing()) {
                        new AlertDialog.Builder(RealtimeActivity.this).setCancelable(true).
                                setMessage("Richiesta di annullamento inviata correttamente. Rimani in questa sezione per conoscere in tempo reale lo stato di lavorazione.").
                                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                    }
                }else {
                    // Display alert
                    if(!isFinishing()) {
                        new AlertDialog.Builder(RealtimeActivity.this).setCancelable(true).
                                setMessage("Richiesta di annullamento effettuata oltre il tempo massimo").
                                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                    }
                }
            }
            
            @Override
            public void onError(Exception exception) {
                // Hide wait-for-discard progress
                if(waitForRequest.isShowing()) waitForRequest.dismiss();
                exception.printStackTrace();
                // Display alert
                if(!isFinishing()) {
                    new AlertDialog.Builder(RealtimeActivity.this).setCancelable(true).
                            setMessage("Errore di comunicazione. Controlla di avere una connessione dati attiva.").
                            setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                }
            }
        });
    }
    
    /**
     * Read on the next resume or poll; setting it does not restart the chain.
     */
    public static void setRealtimeMode(int newRealtimeMode) {
        realtimeMode = newRealtimeMode;
    }
    
    public static void setRealtimeHistoryRequestId(int newHistoryRequestId) {
        realtimeHistoryRequestId = newHistoryRequestId;
    }
    
    /**
     * The bitmap is kept by reference in a static field.
     */
    public static void setBackgroundBitmap(Bitmap bitmap) {
        backgroundBitmap = bitmap;
    }
}
