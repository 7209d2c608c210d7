/*
 * Collects the user's access password and sends it with a depart request through the shared
 * network service, which reports back on one handler as success, failure or error. The
 * isCommitting flag ties the two buttons to that request: while it is true, both buttons swallow
 * their touches. On success the session is logged out on both the network and local storage sides,
 * a cancellation notice is shown, and pressing OK finishes the tracked activities and reopens
 * MainActivity. The activity registers itself with ActivityStack on creation and removes itself on
 * destruction, so that bulk finishing can reach it.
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
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.teldedex.taxinapoli.classes.ActivityStack;
import com.teldedex.taxinapoli.classes.database.Database;
import com.teldedex.taxinapoli.classes.network.Network;

public class DepartActivity extends AppCompatActivity {

    /**
     * Background image shared by onCreate, which loads it from the cache file, and the splash
     * handler in onResume, which replaces it when a new image arrives.
     */
    private BitmapDrawable customizedBackground;
    /**
     * True from the moment a request is sent until its handler reports back; the touch listeners
     * read it to block both buttons.
     */
    private boolean isCommitting;

    private ProgressDialog waitForRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_depart);
        ActivityStack.push(this);

        try {
            // createFromPath gives null when the cache file is missing or unreadable, so the
            // layout's own background stays in that case; a failed cast lands in the catch below.
            customizedBackground = (BitmapDrawable) BitmapDrawable.createFromPath(getCacheDir() + "/splash.jpg");
            if (customizedBackground != null) {
                ((ImageView)findViewById(R.id.depart_background)).setImageDrawable(customizedBackground);
            }
        }
        catch (Exception ex) {
            System.out.println("DepartActivity -> splash error: " + ex.getMessage());
        }

        waitForRequest = new ProgressDialog(this);
        waitForRequest.setIndeterminate(true);
        // The user cannot dismiss the dialog; it is closed only by the request callbacks or by
        // onDestroy.
        waitForRequest.setCancelable(false);
        waitForRequest.setMessage("Richiesta in corso");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.img_logo8888_small);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        Button depart_button_cancel = (Button) findViewById(R.id.depart_button_cancel);
        depart_button_cancel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch, so while a request is pending the click
                // listener below never runs and the screen cannot be left mid-request.
                return isCommitting;
            }
        });
        depart_button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DepartActivity.this.onBackPressed();
            }
        });

        Button depart_button_confirm = (Button) findViewById(R.id.depart_button_confirm);
        depart_button_confirm.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The same guard keeps a second depart request from being sent while one is still
                // pending.
                return isCommitting;
            }
        });
        depart_button_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DepartActivity.this.commit();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The handler is registered again on every resume. If a callback brings a null image, the
        // earlier background (possibly the cached one) is shown again; the second bitmap is not
        // used.
        Network.service(getApplicationContext()).setSplashScreenAvailableHandler(new Network.SplashScreenAvailableHandler() {
            @Override
            public void onComplete(Bitmap image, Bitmap image_960) {
                if (image != null) {
                    customizedBackground = new BitmapDrawable(getResources(), image);
                }
                if (customizedBackground != null) {
                    ((ImageView)findViewById(R.id.depart_background)).setImageDrawable(customizedBackground);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        int id = item.getItemId();
        switch (id) {
            // The up arrow in the action bar acts exactly like the back key.
            case android.R.id.home: {
                onBackPressed();
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
            }
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the push in onCreate so ActivityStack keeps no reference to a destroyed
        // activity.
        ActivityStack.remove(this);
        // A request still in flight must not leave its progress window behind.
        if (waitForRequest.isShowing()) {
            waitForRequest.dismiss();
        }
        super.onDestroy();
    }

    private void commit() {
        String password = ((EditText)findViewById(R.id.depart_editText_password)).getText().toString();
        // A password of only spaces, for example "   ", counts as missing, but a non-blank
        // password is sent untrimmed.
        if (password.trim().isEmpty()) {
            // Dialogs are shown only while the activity is not finishing, since a finishing
            // activity's window cannot safely host a new dialog; the same check guards every
            // dialog below.
            if (!isFinishing()) {
                new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setMessage("E' necessario inserire la tua password di accesso per continuare.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        }
        else {
            // The flag is set before the keyboard is hidden and the progress dialog is shown, so
            // both buttons are inert for the whole request.
            isCommitting = true;
            if (getCurrentFocus() != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Closes the soft keyboard opened by the password field, using the window token of
                // whichever view has focus.
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
            waitForRequest.show();
            Network.service(getApplicationContext()).sendDepartRequest(password, new Network.SynchronizationHandler() {
                @Override
                public void onComplete(boolean success) {
                    // Clearing the flag first makes the buttons usable again whatever the outcome.
                    isCommitting = false;
                    if (waitForRequest.isShowing()) {
                        waitForRequest.dismiss();
                    }
                    if (success) {
                        // Both logouts happen before the dialog and outside the isFinishing check,
                        // so the session ends even if no dialog can be shown.
                        Network.service(getApplicationContext()).requestLogout();
                        Database.storage(getApplicationContext()).performLogout();
                        if (!isFinishing()) {
                            // This dialog cannot be cancelled, so OK is the only way out of it and
                            // the only path back to MainActivity.
                            new AlertDialog.Builder(DepartActivity.this)
                                    .setCancelable(false)
                                    .setMessage("Cancellazione completata. Ti ringraziamo per aver utilizzato il nostro servizio.")
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            final Intent intent = new Intent(DepartActivity.this, MainActivity.class);
                                            // Starting MainActivity is handed to
                                            // ActivityStack.finishAll as a runnable instead of
                                            // being started directly here.
                                            ActivityStack.finishAll(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // CLEAR_TOP removes any activities above an existing
                                                    // MainActivity in the task, and SINGLE_TOP makes
                                                    // that instance receive the intent instead of a new
                                                    // one being created.
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(intent);
                                                }
                                            });
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    }
                    else {
                        // A completed request that reports failure is treated as a wrong password;
                        // the user can then correct it and press confirm again.
                        if (!isFinishing()) {
                            new AlertDialog.Builder(DepartActivity.this)
                                    .setCancelable(true)
                                    .setMessage("Non è stato possibile completare la richiesta. Controlla di aver inserito correttamente la tua password di accesso.")
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    }
                }

                @Override
                public void onError(Exception ex) {
                    // On a communication error the same clean-up as in onComplete runs, but the
                    // session is left logged in.
                    isCommitting = false;
                    if (waitForRequest.isShowing()) {
                        waitForRequest.dismiss();
                    }
                    ex.printStackTrace();
                    if (!isFinishing()) {
                        new AlertDialog.Builder(DepartActivity.this)
                                .setCancelable(true)
                                .setMessage("Errore di comunicazione. Controlla di avere una connessione dati attiva.")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                }
            });
        }
    }

}
