/*
 * Collects first and last name, email, phone with a country dial code, and a repeated password. It
 * checks them in a fixed order and sends them through the Network service as a registration.
 * onCreate wires the views and a progress dialog, and onResume installs a splash-image handler and
 * calls update() to sync the phone flag and the privacy check mark. commit() stops at the first
 * failing check with an alert; otherwise it sets isCommitting, shows the progress dialog and
 * leaves clearing both to the network callbacks. A confirmed success returns to MainActivity with
 * automatic login enabled, while backing out disables it.
 */
package com.teldedex.taxinapoli;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;

import com.teldedex.taxinapoli.classes.ActivityStack;
import com.teldedex.taxinapoli.classes.components.CountryPicker;
import com.teldedex.taxinapoli.classes.network.Network;

public class SubscriptionActivity extends AppCompatActivity {

    /**
     * Supplies the current country for both the phone field's flag and the dial code sent with the
     * registration; its dialog's click listener calls update() so the flag follows each choice.
     */
    private CountryPicker          countryPicker;
    /**
     * Shared by onCreate, which loads it from the cache file, and the splash handler in onResume,
     * which replaces it when a new bitmap arrives and otherwise reapplies the existing one.
     */
    private BitmapDrawable         customizedBackground;
    /**
     * Shown by commit() just before the request goes out and dismissed by either network callback
     * or by onDestroy, whichever runs first.
     */
    private ProgressDialog         waitForSubscription;
    /**
     * True from just before the request is sent until onComplete or onError clears it; while set,
     * commit() returns early and the confirm button's touch listener swallows every touch.
     */
    private boolean                isCommitting;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);
        // Registers this screen with ActivityStack; onDestroy removes it again, so every push here
        // has a matching remove.
        ActivityStack.push(this);
        /*
         * Set custom background
         */
        try {
            // createFromPath returns null when the file is missing or cannot be decoded, which the
            // null check covers; any exception on the way, including a failed cast, lands in the
            // catch below.
            customizedBackground = (BitmapDrawable) BitmapDrawable.createFromPath(getCacheDir() + "/splash.jpg");
            if (customizedBackground != null) {
                ((ImageView) findViewById(R.id.subscription_background)).setImageDrawable(customizedBackground);
            }
        } catch (Exception e) {
            // A broken cached image only costs the custom background, and the rest of onCreate
            // still runs.
            System.out.println("SubscriptionActivity -> splash error: " + e.getMessage());
        }
        waitForSubscription = new ProgressDialog(this);
        waitForSubscription.setIndeterminate(true);
        // Not cancelable, so only code dismisses it, and it stays in step with isCommitting rather
        // than closing on a back press.
        waitForSubscription.setCancelable(false);
        waitForSubscription.setMessage("Invio in corso");
        /*
         * Setup action bar
         */
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.img_logo8888_small);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        /*
         * Initialize country list
         */
        countryPicker = new CountryPicker(this, new DialogInterface.OnClickListener() {
            // Runs after a country is chosen in the picker dialog; update() redraws the flag
            // before the dialog closes.
            public void onClick(DialogInterface dialog, int which) {
                update();
                dialog.dismiss();
            }
        });
        /*
         * Set privacy statement listener
         */
        CheckedTextView subscription_checkedTextView = (CheckedTextView) findViewById(R.id.subscription_checkedTextView_privacy);
        // Tapping does not toggle the check mark directly; it opens PrivacyActivity, and the
        // checked state is read back from PrivacyActivity.isPositive() by update() when this
        // screen resumes.
        subscription_checkedTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // User is shown the privacy statement
                startActivity(new Intent(SubscriptionActivity.this, PrivacyActivity.class));
            }
        });
        /*
         * Setup country picker popup when touching the flag while
         * editing phone number
         */
        final EditText subscription_editText_phone = (EditText) findViewById(R.id.subscription_editText_phone);
        subscription_editText_phone.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumed = false;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // getCompoundPaddingLeft() covers the left padding plus the flag drawable and
                    // its padding, so a release inside that strip counts as a tap on the flag;
                    // with padding 12 and a 48-pixel flag the limit is 60, so a release at x = 40
                    // opens the picker and one at x = 80 does not.
                    if (event.getX() <= subscription_editText_phone.getCompoundPaddingLeft()) {
                        countryPicker.getCountryPicker().show();
                        consumed = true;
                    }
                }
                // Returning false for every other event lets the EditText handle it, so focus,
                // cursor placement and typing keep working.
                return consumed;
            }
        });
        /*
         * Set commit button listeners
         */
        Button subscription_button_confirm = (Button) findViewById(R.id.subscription_button_confirm);
        subscription_button_confirm.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming the touch keeps it from reaching the view's own touch handling, which
                // is what fires the click listener, so taps do nothing while a request is in
                // flight.
                return (isCommitting);
            }
        });
        subscription_button_confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                commit();
            }
        });
    }

    protected void onResume() {
        super.onResume();
        // Installed on every resume so the background can change once Network reports a splash
        // image; only the first bitmap is used and image_960 is ignored.
        Network.service(getApplicationContext()).setSplashScreenAvailableHandler(new Network.SplashScreenAvailableHandler() {
            public void onComplete(Bitmap image, Bitmap image_960) {
                if (image != null) {
                    customizedBackground = new BitmapDrawable(getResources(), image);
                }
                // When image is null, whatever background came from onCreate or an earlier
                // callback is applied again.
                if (customizedBackground != null) {
                    ((ImageView) findViewById(R.id.subscription_background)).setImageDrawable(customizedBackground);
                }
            }
        });
        // Refreshes the flag and the privacy check mark, which matters after returning from
        // PrivacyActivity, where the acceptance may have changed.
        update();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {
            case android.R.id.home:{
                // The up arrow goes through onBackPressed so it also disables automatic login,
                // exactly like the system back key.
                onBackPressed();
                consumed = true;
                break;
            }
            default:{
                consumed = super.onOptionsItemSelected(item);
            }
        }
        return consumed;
    }

    public void onBackPressed() {
        super.onBackPressed();
        // Leaving registration this way turns off automatic login in MainActivity; only the
        // confirmed-success path turns it back on.
        MainActivity.setAutomaticLoginEnabled(false);
        finish();
    }

    protected void onDestroy() {
        ActivityStack.remove(this);
        // A registration still in flight must not leave its progress window behind.
        if (waitForSubscription.isShowing()) {
            waitForSubscription.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Takes the visible state from sources outside the views: the flag comes from CountryPicker's
     * current country and the check mark from PrivacyActivity. It is called from onResume and
     * after each country choice in the picker.
     */
    private void update() {
        final EditText subscription_editText_phone = (EditText) findViewById(R.id.subscription_editText_phone);
        subscription_editText_phone.setCompoundDrawables(countryPicker.flagDrawableForCurrentCountry(), null, null, null);
        final CheckedTextView subscription_checkedTextView = (CheckedTextView) findViewById(R.id.subscription_checkedTextView_privacy);
        subscription_checkedTextView.setChecked(PrivacyActivity.isPositive());
        subscription_checkedTextView.requestLayout();
    }

    /**
     * Reads and trims every field, then checks name, phone, email, password and privacy in that
     * order; the first failure shows its own alert and returns, so a tap never yields more than
     * one message.
     */
    private void commit() {
        final EditText  subscription_editText_fname     = (EditText) findViewById(R.id.subscription_editText_fname);
        final EditText  subscription_editText_lname     = (EditText) findViewById(R.id.subscription_editText_lname);
        final EditText  subscription_editText_email     = (EditText) findViewById(R.id.subscription_editText_email);
        final EditText  subscription_editText_phone     = (EditText) findViewById(R.id.subscription_editText_phone);
        final EditText  subscription_editText_password1 = (EditText) findViewById(R.id.subscription_editText_password1);
        final EditText  subscription_editText_password2 = (EditText) findViewById(R.id.subscription_editText_password2);
        String fname         = subscription_editText_fname.getText().toString().trim();
        String lname         = subscription_editText_lname.getText().toString().trim();
        String email         = subscription_editText_email.getText().toString().trim();
        // The dial code comes from the picker rather than the typed text and is sent separately
        // from the phone number.
        String phoneCountryCode = countryPicker.getCurrentCountry().dial_code;
        String phone            = subscription_editText_phone.getText().toString().trim();
        // Passwords are trimmed, so leading or trailing spaces neither count toward the
        // eight-character minimum nor get sent.
        String password1        = subscription_editText_password1.getText().toString().trim();
        String password2        = subscription_editText_password2.getText().toString().trim();
        boolean privacyStatementAccepted = PrivacyActivity.isPositive();
        /*
         * Validate full name
         */
        if (fname.length() == 0 || lname.length() == 0) {
            // Each alert is skipped when the activity is already finishing, because a dialog
            // cannot be attached to a window that is going away.
            if (!isFinishing()) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SubscriptionActivity.this)
                        .setCancelable(true)
                        .setMessage("Per proseguire è necessario inserire un nominativo completo.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertBuilder.show();
            }
            return;
        }
        /*
         * Validate phone number
         */
        if (phoneCountryCode.length() == 0 || phone.length() == 0 || !CountryPicker.isValidPhoneNumber(countryPicker.getCurrentCountry(), phone)) {
            if (!isFinishing()) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SubscriptionActivity.this)
                        .setCancelable(true)
                        .setMessage("Per proseguire è necessario inserire un recapito telefonico valido.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertBuilder.show();
            }
            return;
        }
        /*
         * Validate email address
         */
        if (email.length() == 0 || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            if (!isFinishing()) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SubscriptionActivity.this)
                        .setCancelable(true)
                        .setMessage("Per proseguire è necessario inserire un indirizzo e-mail valido.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertBuilder.show();
            }
            return;
        }
        /*
         * Validate password
         */
        if (password1.length() < 8 || password2.length() < 8 || !password1.equals(password2)) {
            if (!isFinishing()) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SubscriptionActivity.this)
                        .setCancelable(true)
                        .setMessage("Le password inserite non corrispondono. E' necessario inserire e verificare una password di almeno 8 caratteri.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertBuilder.show();
            }
            return;
        }
        // Uses the value read at the start of commit from PrivacyActivity, not the checkbox, so
        // the check mark is only a display of that state.
        if (!privacyStatementAccepted) {
            /*
             * Privacy is required
             */
            if (!isFinishing()) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SubscriptionActivity.this)
                        .setCancelable(true)
                        .setMessage("Prima di proseguire è necessario leggere ed accettare le politiche sulla privacy e i termini di servizio.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertBuilder.show();
            }
            return;
        }
        /*
         * Subscription request can be sent to the server
         */
        if (isCommitting) {
            // already sending
            return;
        }
        // Set before any UI work, so a repeated commit and the button's touch listener both see a
        // send in progress until a callback clears it.
        isCommitting = true;
        /*
         * Hide soft keyboard if it is visible.
         */
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // The focused view's window token tells the input method which window's keyboard to
            // hide.
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        waitForSubscription.show();
        /*
         * Send network request
         */
        Network.service(getApplicationContext()).sendSubscription(fname, lname, email, phoneCountryCode, phone, password1, new Network.AuthenticationHandler() {
            // success false means the request completed but was refused, which is reported
            // differently from the transport failure handled in onError.
            @Override
            public void onComplete(boolean success) {
                // Cleared before any alert appears, so the user can correct the fields and submit
                // again after a refusal.
                isCommitting = false;
                if (waitForSubscription.isShowing()) {
                    waitForSubscription.dismiss();
                }
                if (success) {
                    // Registration was sent.
                    if (!isFinishing()) {
                        // Not cancelable, so the only way out is OK, which runs the
                        // return-to-MainActivity steps below.
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SubscriptionActivity.this)
                                .setCancelable(false)
                                .setMessage("Registrazione inviata correttamente. Riceverai a breve un SMS di attivazione da utilizzare subito dopo l'accesso.")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Clears the privacy acceptance for any later
                                        // registration, enables automatic login, then returns to
                                        // MainActivity; CLEAR_TOP with SINGLE_TOP pops the screens
                                        // above an existing MainActivity and reuses it instead of
                                        // starting a new one.
                                        PrivacyActivity.resetPrivacy();
                                        dialog.dismiss();
                                        MainActivity.setAutomaticLoginEnabled(true);
                                        Intent intent = new Intent(SubscriptionActivity.this, MainActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        startActivity(intent);
                                        finish();
                                    }
                                });
                        alertBuilder.show();
                    }
                }
                else {
                    if (!isFinishing()) {
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SubscriptionActivity.this)
                                .setCancelable(true)
                                .setMessage("Questa richiesta non può essere inoltrata. Se hai gia effettuato la registrazione riceverai a breve un SMS di attivazione.")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertBuilder.show();
                    }
                }
            }
            @Override
            public void onError(Exception e) {
                // Resets the same state as onComplete, so a communication failure also allows a
                // retry from this screen, which stays open.
                isCommitting = false;
                if (waitForSubscription.isShowing()) {
                    waitForSubscription.dismiss();
                }
                e.printStackTrace();
                if (!isFinishing()) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SubscriptionActivity.this)
                            .setCancelable(true)
                            .setMessage("Errore di comunicazione. Controlla di avere una connessione dati attiva.")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertBuilder.show();
                }
            }
        });
    }
}
