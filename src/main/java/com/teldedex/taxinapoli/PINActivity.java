/*
 * Confirms the phone number by sending the typed PIN to the network service, or asks the service
 * to send a new PIN by SMS. Both buttons go through startRequest, which raises isCommitting, hides
 * the keyboard and shows a modal progress window. Every network callback calls endRequest before
 * alert shows the outcome. The flag is also returned by the buttons' shared touch listener, so
 * touches are swallowed while a request runs. When a PIN is confirmed, the OK button turns
 * automatic login back on and returns to MainActivity. The background shows a cached splash image
 * and is replaced when the service delivers a new one while the screen is resumed.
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
import android.widget.TextView;

import com.teldedex.taxinapoli.classes.ActivityStack;
import com.teldedex.taxinapoli.classes.database.Database;
import com.teldedex.taxinapoli.classes.network.Network;

import java.util.HashMap;

/**
 * Screen that confirms the user's phone number with the PIN sent by SMS, or asks for a new PIN.
 * MainActivity opens it after login while the phone is not confirmed; on success it returns to
 * MainActivity, which logs in again and goes on.
 */
public class PINActivity extends AppCompatActivity {

    /**
     * Background drawn behind the form: first the splash image cached on disk, later any image the
     * network service delivers while the screen is resumed. It stays null while neither exists.
     */
    private BitmapDrawable customizedBackground;
    /**
     * True from startRequest until endRequest. The touch listener on both buttons returns it, so
     * touches are swallowed while a PIN check or reset is running.
     */
    private boolean isCommitting;

    /**
     * Modal, non-cancelable progress window, shown by startRequest and hidden by endRequest or
     * onDestroy.
     */
    private ProgressDialog waitForRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);

        // Registered so ActivityStack.finishAll can close this screen together with the others
        // once the PIN is confirmed; onDestroy removes it again.
        ActivityStack.push(this);

        try {
            // createFromPath yields null when the cached file is missing or can't be decoded, and
            // the layout's default background then stays; any thrown failure is only logged.
            customizedBackground = (BitmapDrawable) BitmapDrawable.createFromPath(getCacheDir() + "/splash.jpg");
            if (customizedBackground != null) {
                ((ImageView) findViewById(R.id.pin_background)).setImageDrawable(customizedBackground);
            }
        } catch (Exception ex) {
            System.out.println("PINActivity -> splash error: " + ex.getMessage());
        }

        waitForRequest = new ProgressDialog(this);
        waitForRequest.setIndeterminate(true);
        // Not cancelable, so back can't dismiss the window while a reply is pending.
        waitForRequest.setCancelable(false);
        waitForRequest.setMessage("Richiesta in corso");

        // The up arrow shows the small logo and no title; onOptionsItemSelected routes it to
        // onBackPressed.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.img_logo8888_small);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // The prefix and mobile number stored for the active session's user fill the two %s,
        // separated by a space.
        HashMap<String, String> user = Database.storage(getApplicationContext()).userByActiveSession();
        ((TextView) findViewById(R.id.pin_textView_info)).setText(String.format("Inserisci il PIN che abbiamo inviato via SMS al numero %s %s.", user.get("var_utenterecapitocellulareprefisso"), user.get("var_utenterecapitocellulare")));

        // Returning true consumes the touch before the button handles it, so its click listener
        // never fires; returning false lets the normal click through.
        View.OnTouchListener blockWhileCommitting = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // No second request starts while one is in flight.
                return isCommitting;
            }
        };

        Button pin_button_confirm = (Button) findViewById(R.id.pin_button_confirm);
        pin_button_confirm.setOnTouchListener(blockWhileCommitting);
        pin_button_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commit();
            }
        });

        Button pin_button_reset = (Button) findViewById(R.id.pin_button_reset);
        pin_button_reset.setOnTouchListener(blockWhileCommitting);
        pin_button_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set on every resume so the background follows a newly delivered splash image; the
        // second, larger bitmap is not used here.
        Network.service(getApplicationContext()).setSplashScreenAvailableHandler(new Network.SplashScreenAvailableHandler() {
            @Override
            public void onComplete(Bitmap image, Bitmap image_960) {
                if (image != null) {
                    customizedBackground = new BitmapDrawable(getResources(), image);
                }
                // When no new image came, the drawable loaded in onCreate, if there was one, is
                // applied again.
                if (customizedBackground != null) {
                    ((ImageView) findViewById(R.id.pin_background)).setImageDrawable(customizedBackground);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts as back and just closes this screen.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Matches the push in onCreate so ActivityStack no longer holds a destroyed screen.
        ActivityStack.remove(this);
        // A request still in flight must not leave its progress window behind.
        if (waitForRequest.isShowing()) {
            waitForRequest.dismiss();
        }
        super.onDestroy();
    }

    private void commit() {
        // Trimmed, so input of only spaces counts as empty and is rejected without calling the
        // service.
        String pin = ((EditText) findViewById(R.id.pin_editText_pin)).getText().toString().trim();
        if (pin.isEmpty()) {
            alert("E' necessario inserire il PIN ricevuto via SMS.", null);
            return;
        }
        // Started before the call, so the buttons stay blocked and the progress window stays up
        // until one of the callbacks runs.
        startRequest();
        Network.service(getApplicationContext()).sendPhonePIN(pin, new Network.SynchronizationHandler() {
            @Override
            public void onComplete(boolean success) {
                // Each callback ends the request first, so the flag drops and the progress window
                // closes before the outcome dialog appears.
                endRequest();
                if (success) {
                    // Passing an OK action makes this dialog non-cancelable, so the user can leave
                    // it only through the navigation below.
                    alert("Numero di cellulare confermato correttamente.", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // MainActivity logs in again with the stored session and routes the
                            // user on with the refreshed profile.
                            MainActivity.setAutomaticLoginEnabled(true);
                            final Intent intent = new Intent(PINActivity.this, MainActivity.class);
                            // The Runnable given to finishAll opens MainActivity. With SINGLE_TOP
                            // plus CLEAR_TOP, a MainActivity already in the task is reused and the
                            // screens above it are dropped, instead of a new one being created.
                            ActivityStack.finishAll(new Runnable() {
                                @Override
                                public void run() {
                                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                            });
                        }
                    });
                } else {
                    alert("Il PIN inserito non è corretto. Controlla l'ultimo SMS ricevuto o richiedi un nuovo PIN.", null);
                }
            }

            // A communication failure, unlike a wrong PIN, keeps the typed PIN on screen so the
            // user can simply try again.
            @Override
            public void onError(Exception ex) {
                endRequest();
                ex.printStackTrace();
                alert("Errore di comunicazione. Controlla di avere una connessione dati attiva.", null);
            }
        });
    }

    /**
     * Asks the service to send a new PIN by SMS. The typed PIN is not read, and the outcome is
     * only reported in a dialog.
     */
    private void reset() {
        startRequest();
        Network.service(getApplicationContext()).resetPhonePIN(new Network.SynchronizationHandler() {
            @Override
            public void onComplete(boolean success) {
                endRequest();
                alert(success ? "Ti abbiamo inviato un nuovo PIN via SMS." : "Non è stato possibile inviare un nuovo PIN.", null);
            }

            @Override
            public void onError(Exception ex) {
                endRequest();
                ex.printStackTrace();
                alert("Errore di comunicazione. Controlla di avere una connessione dati attiva.", null);
            }
        });
    }

    private void startRequest() {
        isCommitting = true;
        // getCurrentFocus is null when no view has focus, and then there is no keyboard to hide.
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        waitForRequest.show();
    }

    private void endRequest() {
        isCommitting = false;
        // Checked so that a call after the window was already dismissed does nothing.
        if (waitForRequest.isShowing()) {
            waitForRequest.dismiss();
        }
    }

    /**
     * Shows a message with an OK button. Without an OK action the dialog can be cancelled and OK
     * only closes it; with one it can't, so the action always runs.
     */
    private void alert(String message, DialogInterface.OnClickListener okAction) {
        // A network reply can arrive after the screen has begun closing; no dialog is built for it
        // then.
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setCancelable(okAction == null)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okAction != null ? okAction : new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }
}
