/*
 * Shows the live progress of one payment, whose id is stored statically through
 * setPaymentHistoryRequestId before this screen starts polling. Each onResume resets the two step
 * rows and starts a self-rescheduling loop. Each pass asks Network to synchronize that payment,
 * then reads its status and descriptions back from Database and maps them onto step rows, icons
 * and an info text. onPause and onDestroy raise a stop flag that the loop checks before each
 * network call and before it reschedules. Back, home and the done button finish every activity
 * tracked by ActivityStack and return to MenuActivity.
 */
package com.teldedex.taxinapoli;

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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teldedex.taxinapoli.classes.ActivityStack;
import com.teldedex.taxinapoli.classes.database.Database;
import com.teldedex.taxinapoli.classes.network.Network;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PaymentRealtimeActivity extends AppCompatActivity {

    /**
     * Loaded from the cached splash.jpg in onCreate and replaced whenever Network reports a new
     * splash image, so the background survives a null image in that callback.
     */
    private BitmapDrawable customizedBackground;
    /**
     * Set true on every onResume and cleared only when the user confirms the communication-error
     * dialog, so after one confirmation, later failures in the same resumed period only show the
     * inline error text.
     */
    private boolean shouldPromptRealtimeSyncError;
    /**
     * Read at the start of startRealtimeSync and before each reschedule. A sync already in flight
     * when this turns true still updates the views but schedules no further pass.
     */
    private boolean shouldStopRealtimeSync;
    /**
     * Static, so it is shared by every instance and must be set before the activity resumes. If it
     * was never set, polling runs with the default id 0.
     */
    private static int realtimeHistoryPaymentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paymentrealtime);

        // Registers this instance so the ActivityStack.finishAll and finishAllExcept calls used
        // for navigation can close it; onDestroy removes it again.
        ActivityStack.push(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.img_logo8888_small);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        try {
            // createFromPath yields null when the cached file is absent, which leaves the layout's
            // own background. Any exception thrown here is only logged, with the same result.
            customizedBackground = (BitmapDrawable)BitmapDrawable.createFromPath(getCacheDir() + "/splash.jpg");
            if (customizedBackground != null) {
                ((ImageView) findViewById(R.id.paymentrealtime_background)).setImageDrawable(customizedBackground);
            }
        }
        catch (Exception ex) {
            System.out.println("PaymentRealtimeActivity -> splash error: "+ ex.getMessage());
        }

        Button paymentrealtime_button_done = (Button)findViewById(R.id.paymentrealtime_button_done);
        paymentrealtime_button_done.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // The MenuActivity launch is deferred into the callback handed to
                // ActivityStack.finishAll, and CLEAR_TOP with SINGLE_TOP reuses an existing menu
                // instance rather than stacking a new one.
                final Intent intent = new Intent(PaymentRealtimeActivity.this, MenuActivity.class);
                ActivityStack.finishAll(new Runnable() {
                    @Override
                    public void run() {
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        PaymentRealtimeActivity.this.startActivity(intent);
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered again on every resume so the callback points at this instance; the image_960
        // argument is ignored.
        Network.service(getApplicationContext()).setSplashScreenAvailableHandler(new Network.SplashScreenAvailableHandler() {
            @Override
            public void onComplete(Bitmap image, Bitmap image_960) {
                if (image != null) {
                    customizedBackground = new BitmapDrawable(getResources(), image);
                }

                if (customizedBackground != null) {
                    ((ImageView)findViewById(R.id.paymentrealtime_background)).setImageDrawable(customizedBackground);
                }
            }
        });

        // A new foreground period may prompt about sync errors again, even if the user dismissed
        // the dialog earlier.
        shouldPromptRealtimeSyncError = true;
        initRealtime();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only stops the loop; initRealtime in onResume clears the flag and starts polling again.
        shouldStopRealtimeSync = true;
    }

    @Override
    public void onBackPressed() {
        // Back does the same thing as the done button: it closes every tracked activity, then
        // opens MenuActivity.
        final Intent intent = new Intent(this, MenuActivity.class);
        ActivityStack.finishAll(new Runnable() {
            @Override
            public void run() {
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PaymentRealtimeActivity.this.startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The flag is raised before unregistering so that a pending sync callback schedules no new
        // pass.
        shouldStopRealtimeSync = true;
        ActivityStack.remove(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_paymentrealtime, menu);
        // A missing "int_utentepuntofissoid" counts as 0; any positive value hides the addresses
        // entry.
        HashMap<String, String> fixedPoint = Database.storage(getApplicationContext()).fixedPointByActiveSession();
        int int_utentepuntofissoid;
        if (fixedPoint.get("int_utentepuntofissoid") == null) {
            int_utentepuntofissoid = 0;
        }
        else {
            int_utentepuntofissoid = Integer.valueOf(fixedPoint.get("int_utentepuntofissoid"));
        }
        if (int_utentepuntofissoid > 0) {
            menu.findItem(R.id.paymentrealtime_action_addresses).setVisible(false);
        }

        // Up to four custom slots named paymentrealtime_action_custom1 to custom4 are matched by
        // resource name. With additionCount 2, custom1 and custom2 are shown with the labels of
        // additions 0 and 1, while custom3 and custom4 are hidden.
        int additionCount = Network.service(getApplicationContext()).getMenuAdditionCount();
        String prefix = "paymentrealtime";
        for (int i = 0; i < 4; ++i) {
            int resId = getResources().getIdentifier(prefix + "_action_custom" + String.valueOf(i+1), "id", getPackageName());
            if (resId > 0) {
                menu.findItem(resId).setVisible(additionCount > i);
            }
            if (i < additionCount) {
                menu.findItem(resId).setTitle(Network.service(getApplicationContext()).getMenuAddition(i, "label"));
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            // Clears the stored summary, fixed summary, options and pricings, then keeps only
            // MenuActivity on the stack before opening MapActivity.
            case R.id.paymentrealtime_action_newrequest: {
                SummaryActivity.resetSummary();
                SummaryFixedActivity.resetFixedSummary();
                OptionsActivity.resetOptions();
                PricingActivity.resetPricings();

                final Intent intent = new Intent(PaymentRealtimeActivity.this, MapActivity.class);
                ActivityStack.finishAllExcept(MenuActivity.class, new Runnable() {
                    @Override
                    public void run() {
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        PaymentRealtimeActivity.this.startActivity(intent);
                    }
                });
                break;
            }
            // Unlike the other entries, this one keeps the request state and only trims the stack
            // down to MenuActivity and MapActivity.
            case R.id.paymentrealtime_action_addresses: {
                final Intent intent = new Intent(this, AddressesActivity.class);
                ActivityStack.finishAllExcept(new Class[] { MenuActivity.class, MapActivity.class }, new Runnable() {
                    @Override
                    public void run() {
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        PaymentRealtimeActivity.this.startActivity(intent);
                    }
                });
                break;
            }
            // Same reset as a new request, but MapActivity stays on the stack beneath
            // HistoryActivity.
            case R.id.paymentrealtime_action_history: {
                SummaryActivity.resetSummary();
                SummaryFixedActivity.resetFixedSummary();
                OptionsActivity.resetOptions();
                PricingActivity.resetPricings();

                final Intent intent = new Intent(this, HistoryActivity.class);
                ActivityStack.finishAllExcept(new Class[] { MenuActivity.class, MapActivity.class }, new Runnable() {
                    @Override
                    public void run() {
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        PaymentRealtimeActivity.this.startActivity(intent);
                    }
                });
                break;
            }
            // Terms opens on top of the current stack without finishing anything, after the same
            // reset.
            case R.id.paymentrealtime_action_terms: {
                SummaryActivity.resetSummary();
                SummaryFixedActivity.resetFixedSummary();
                OptionsActivity.resetOptions();
                PricingActivity.resetPricings();

                startActivity(new Intent(this, TermsActivity.class));
                break;
            }
            // Resets the request state and keeps MenuActivity and MapActivity beneath
            // ProfileActivity.
            case R.id.paymentrealtime_action_profile: {
                SummaryActivity.resetSummary();
                SummaryFixedActivity.resetFixedSummary();
                OptionsActivity.resetOptions();
                PricingActivity.resetPricings();

                final Intent intent = new Intent(this, ProfileActivity.class);
                ActivityStack.finishAllExcept(new Class[] { MenuActivity.class, MapActivity.class }, new Runnable() {
                    @Override
                    public void run() {
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        PaymentRealtimeActivity.this.startActivity(intent);
                    }
                });
                break;
            }
            // The confirmation is skipped while the activity is finishing. Confirming logs out on
            // the server and in local storage, closes every tracked activity and returns to
            // MainActivity.
            case R.id.paymentrealtime_action_exit:
                if (!isFinishing()) {
                    new AlertDialog.Builder(this).setCancelable(true).setMessage("Uscendo sarà necessario effettuare nuovamente il login per usufruire del servizio e ricevere le notifiche. Continuare?").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SummaryActivity.resetSummary();
                            SummaryFixedActivity.resetFixedSummary();
                            OptionsActivity.resetOptions();
                            PricingActivity.resetPricings();

                            Network.service(getApplicationContext()).requestLogout();
                            Database.storage(getApplicationContext()).performLogout();
                            final Intent intent = new Intent(PaymentRealtimeActivity.this, MainActivity.class);
                            ActivityStack.finishAll(new Runnable() {
                                @Override
                                public void run() {
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    PaymentRealtimeActivity.this.startActivity(intent);
                                }
                            });
                            dialog.dismiss();
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                }
                break;
            default:
                // Custom entries are handled here. For example, "paymentrealtime_action_custom3"
                // matches with group "3", which opens the URL of addition index 2 with
                // ACTION_VIEW. Any exception, such as an id with no entry name, a bad number or no
                // app to handle the URL, is passed to the superclass; names that don't match still
                // return true.
                try {
                    // Custom menu items carry their 1-based addition index in the resource name
                    String name = getResources().getResourceEntryName(id);
                    Pattern pattern = Pattern.compile("custom(\\d+)$");
                    Matcher matcher = pattern.matcher(name);
                    if (matcher.find()) {
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(Network.service(getApplicationContext()).getMenuAddition(Integer.valueOf(matcher.group(1)) - 1, "url")));
                        startActivity(intent);
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    return super.onOptionsItemSelected(item);
                }
        }
        return true;
    }

    private void initRealtime() {
        // Both rows start hidden, with step 0 set to in progress, and the info text is cleared so
        // no earlier result shows while the first sync is pending.
        setRealtimeStep(0,false,false,true);
        setRealtimeStep(1,false,false,true);

        TextView paymentrealtime_textView_info = (TextView)findViewById(R.id.paymentrealtime_textView_info);
        paymentrealtime_textView_info.setText("");

        // The flag must be cleared before the first call, because startRealtimeSync does nothing
        // while it is set.
        shouldStopRealtimeSync = false;
        startRealtimeSync();
    }

    // Polls the payment status, rescheduling itself roughly every 2 seconds until stopped
    private void startRealtimeSync() {
        if (!shouldStopRealtimeSync) {
            // A one-element array lets the anonymous callbacks overwrite it. It first holds the
            // start time, then the duration of the pass.
            final long[] elapsed = {0};
            elapsed[0] = System.currentTimeMillis();

            System.out.println("PaymentRealtimeActivity -> startRealtimeSync start");

            Network.service(getApplicationContext()).synchronizePaymentHistory(realtimeHistoryPaymentId, new Network.SynchronizationHandler() {
                @Override
                public void onComplete(boolean responseOk) {
                    // A successful round trip hides any error text left by an earlier failed pass.
                    TextView paymentrealtime_textView_error = (TextView)findViewById(R.id.paymentrealtime_textView_error);
                    paymentrealtime_textView_error.setVisibility(View.GONE);

                    // The status is read from local storage after the sync, so it reflects
                    // whatever the synchronization stored. A status outside the listed cases
                    // leaves the views unchanged.
                    int status = Database.storage(getApplicationContext()).historyPaymentStatus(realtimeHistoryPaymentId);
                    HashMap<String, String> payment = Database.storage(getApplicationContext()).historyPayment(null, realtimeHistoryPaymentId);
                    switch (status) {
                        // A pre-rejection shows the accepted-stage description, while a
                        // post-rejection shows the completed-stage description. Both show two
                        // finished rows with error icons.
                        case Database.PAYMENT_STATUS_PRE_REJECTED: {
                            setRealtimeStep(0, true, true, false);
                            setRealtimeStep(1, true, true, false);

                            final String reason = payment.get("var_pagamentoaccettatodescrizione");
                            final TextView paymentrealtime_textView_info = (TextView)findViewById(R.id.paymentrealtime_textView_info);
                            paymentrealtime_textView_info.setText(String.format("Il tuo pagamento è stato rifiutato:\n%s", reason));
                            break;
                        }
                        case Database.PAYMENT_STATUS_POST_REJECTED: {
                            setRealtimeStep(0, true, true, false);
                            setRealtimeStep(1, true, true, false);

                            final String reason = payment.get("var_pagamentocompletatodescrizione");
                            final TextView paymentrealtime_textView_info = (TextView)findViewById(R.id.paymentrealtime_textView_info);
                            paymentrealtime_textView_info.setText(String.format("Il tuo pagamento è stato rifiutato:\n%s", reason));
                            break;
                        }
                        // Accepted shows step 0 with its spinner still running and hides step 1
                        // while completion is awaited.
                        case Database.PAYMENT_STATUS_ACCEPTED: {
                            setRealtimeStep(0, true, false, true);
                            setRealtimeStep(1, false, false, true);
                            break;
                        }
                        // Complete shows both rows finished with checkmarks, and the confirmation
                        // text includes the completed-stage description.
                        case Database.PAYMENT_STATUS_COMPLETE: {
                            setRealtimeStep(0, true, true, true);
                            setRealtimeStep(1, true, true, true);

                            final String reason = payment.get("var_pagamentocompletatodescrizione");
                            final TextView paymentrealtime_textView_info = (TextView)findViewById(R.id.paymentrealtime_textView_info);
                            paymentrealtime_textView_info.setText(String.format("Il tuo pagamento è stato confermato:\n%s", reason));
                            break;
                        }
                        case Database.PAYMENT_STATUS_ERROR: {
                            setRealtimeStep(0, true, true, false);
                            setRealtimeStep(1, true, true, false);

                            final TextView paymentrealtime_textView_info = (TextView) findViewById(R.id.paymentrealtime_textView_info);
                            paymentrealtime_textView_info.setText("Richiesta di pagamento errata.");
                            break;
                        }
                    }
                    elapsed[0] = System.currentTimeMillis() - elapsed[0];
                    System.out.println("PaymentRealtimeActivity -> startRealtimeSync end: "+ elapsed[0] +" (ms)");
                    // This keeps pass starts about 2 seconds apart. If a pass took 350 ms, the
                    // next one waits 1650 ms; if it took 2500 ms, max(-500, 10) gives a 10 ms
                    // wait.
                    final long delay = Math.max(2000 - elapsed[0], 10);
                    if (!shouldStopRealtimeSync) {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                PaymentRealtimeActivity.this.startRealtimeSync();
                            }
                        }, delay);
                    }
                }

                @Override
                public void onError(Exception ex) {
                    ex.printStackTrace();
                    elapsed[0] = System.currentTimeMillis() - elapsed[0];
                    System.out.println("PaymentRealtimeActivity -> startRealtimeSync end: "+ elapsed[0] +" (ms)");
                    final long delay = Math.max(2000 - elapsed[0], 10);
                    // Failures reschedule on the same timing as successes, so polling continues
                    // through network errors until stopped.
                    if (!shouldStopRealtimeSync) {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                PaymentRealtimeActivity.this.startRealtimeSync();
                            }
                        }, delay);
                    }

                    // The dialog appears only when the activity is visible and focused and
                    // prompting is still enabled. The window loses focus while a dialog is
                    // showing, so failures that arrive during the prompt add no further dialogs.
                    if (!isFinishing() && hasWindowFocus() && shouldPromptRealtimeSyncError) {
                        new AlertDialog.Builder(PaymentRealtimeActivity.this).setCancelable(false).setMessage("Errore di comunicazione. Controlla di avere una connessione dati attiva.").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                shouldPromptRealtimeSyncError = false;
                                dialog.dismiss();
                            }
                        }).show();
                    }

                    // Unlike the dialog, the inline error is shown on every failure and is hidden
                    // again by the next successful pass.
                    TextView paymentrealtime_textView_error = (TextView)findViewById(R.id.paymentrealtime_textView_error);
                    paymentrealtime_textView_error.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Step 0 controls its row, a spinner shown while not completed, and an icon (checkmark on
     * success, error otherwise) shown once completed. Step 1 only toggles its row, and any other
     * step value is ignored.
     */
    private void setRealtimeStep(int step, boolean visible, boolean completed, boolean success) {
        switch (step) {
            case 0: {
                LinearLayout paymentrealtime_layout_step1 = (LinearLayout)findViewById(R.id.paymentrealtime_layout_step1);
                paymentrealtime_layout_step1.setVisibility((visible) ? View.VISIBLE : View.GONE);

                ProgressBar paymentrealtime_progressBar_step1 = (ProgressBar)findViewById(R.id.paymentrealtime_progressBar_step1);
                paymentrealtime_progressBar_step1.setVisibility((completed) ? View.GONE : View.VISIBLE);

                ImageView paymentrealtime_imageView_step1 = (ImageView)findViewById(R.id.paymentrealtime_imageView_step1);
                paymentrealtime_imageView_step1.setImageResource((success) ? R.drawable.ic_checkmark : R.drawable.ic_error);
                paymentrealtime_imageView_step1.setVisibility((!completed) ? View.GONE : View.VISIBLE);
                break;
            }
            case 1: {
                LinearLayout paymentrealtime_layout_step2 = (LinearLayout)findViewById(R.id.paymentrealtime_layout_step2);
                paymentrealtime_layout_step2.setVisibility((!visible) ? View.GONE : View.VISIBLE);
                break;
            }
        }
    }

    /**
     * Must be called before the activity resumes, since the first sync runs from onResume with
     * whatever id is stored here.
     */
    public static void setPaymentHistoryRequestId(int requestId) {
        realtimeHistoryPaymentId = requestId;
    }
}
