/*
 * Screen that asks the server to send the account password by SMS to a phone number. The user
 * picks a country, whose flag sits at the left of the phone field and opens the picker when
 * tapped, and types the number; the save action runs commit, which checks the input, calls
 * passwordRecoverySMS on the network service and reports the outcome in a dialog. The background
 * is read from a cached splash file at start and replaced when the handler registered in onResume
 * receives a splash image.
 */
package com.teldedex.taxinapoli;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.teldedex.taxinapoli.classes.ActivityStack;
import com.teldedex.taxinapoli.classes.components.CountryPicker;
import com.teldedex.taxinapoli.classes.network.Network;

public class PasswordActivity extends AppCompatActivity {
    /**
     * Non-cancelable spinner shown while the request runs; the request callbacks and onDestroy
     * dismiss it.
     */
    private ProgressDialog waitForRequest;
    private CountryPicker countryPicker;

    /**
     * Kept in a field so a callback with no new image can reapply the last background.
     */
    private BitmapDrawable customizedBackground;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);

        ActivityStack.push(this);

        // Any failure while reading the cached file is printed and ignored, leaving the image view
        // as the layout sets it.
        try {
            // createFromPath can give null, for instance when the file is absent, hence the null
            // check.
            customizedBackground = (BitmapDrawable) BitmapDrawable.createFromPath(this.getCacheDir() + "/splash.jpg");
            if (customizedBackground != null) {
                ((ImageView) findViewById(R.id.password_background)).setImageDrawable(customizedBackground);
            }
        } catch (Exception ex) {
            System.out.println("PasswordActivity -> splash error: " + ex.getMessage());
        }

        waitForRequest = new ProgressDialog(this);
        waitForRequest.setIndeterminate(true);
        waitForRequest.setCancelable(false);
        waitForRequest.setMessage("Richiesta in corso");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.img_logo8888_small);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // On a country choice the flag is refreshed before the dialog closes.
        countryPicker = new CountryPicker(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateCountryPicker();
                dialog.dismiss();
            }
        });

        final EditText password_editText_phone = (EditText) findViewById(R.id.password_editText_phone);
        password_editText_phone.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Only a release inside the left compound padding, where the flag is drawn,
                    // opens the picker; returning true consumes that touch, while other touches
                    // fall through to normal editing.
                    if (event.getX() <= password_editText_phone.getCompoundPaddingLeft()) {
                        countryPicker.getCountryPicker().show();
                        return true;
                    }
                }
                return false;
            }
        });

        // Draws the starting country's flag.
        updateCountryPicker();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A non-null image replaces the stored background; with a null image the previous
        // background, if any, is applied again.
        Network.service(this.getApplicationContext()).setSplashScreenAvailableHandler(new Network.SplashScreenAvailableHandler() {
            @Override
            public void onComplete(Bitmap image, Bitmap image_960) {
                if (image != null) {
                    customizedBackground = new BitmapDrawable(getResources(), image);
                }
                if (customizedBackground != null) {
                    ((ImageView) findViewById(R.id.password_background)).setImageDrawable(customizedBackground);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_password, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            // The save item starts the recovery request.
            case R.id.password_action_save:
                commit();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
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
        ActivityStack.remove(this);
        // A request still in flight must not leave its progress window behind.
        if (waitForRequest.isShowing()) {
            waitForRequest.dismiss();
        }
        super.onDestroy();
    }




    /**
     * Puts the current country's flag at the left of the phone field, the area the touch listener
     * treats as the picker button.
     */
    private void updateCountryPicker() {
        final EditText password_editText_phone = (EditText) findViewById(R.id.password_editText_phone);
        password_editText_phone.setCompoundDrawables(countryPicker.flagDrawableForCurrentCountry(), null, null, null);
    }



    /**
     * Needs a non-empty dial code, a non-empty trimmed number and a pass of
     * CountryPicker.isValidPhoneNumber; otherwise it only shows a cancelable warning. With valid
     * input it hides the keyboard, shows the spinner and sends the dial code and the number as
     * separate values.
     */
    private void commit() {
        final EditText password_editText_phone = (EditText) findViewById(R.id.password_editText_phone);

        String phoneCountryCode = countryPicker.getCurrentCountry().dial_code;
        String phone = password_editText_phone.getText().toString().trim();

        if (phoneCountryCode.length() != 0 && phone.length() != 0 && CountryPicker.isValidPhoneNumber(countryPicker.getCurrentCountry(), phone)) {
            // hideSoftInputFromWindow needs a window token, taken here from the focused view.
            if (getCurrentFocus() != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }

            waitForRequest.show();
            Network.service(getApplicationContext()).passwordRecoverySMS(phoneCountryCode, phone, new Network.SynchronizationHandler() {
                @Override
                public void onComplete(boolean synchronizationDone) {
                    // Each outcome first closes the spinner; the check avoids dismissing a dialog
                    // that is not showing.
                    if (waitForRequest.isShowing()) {
                        waitForRequest.dismiss();
                    }

                    if (synchronizationDone) {
                        // A dialog shown on a finishing activity can fail with a bad window token,
                        // so each dialog in this method is guarded this way.
                        if (!PasswordActivity.this.isFinishing()) {
                            // The success dialog cannot be cancelled, so the only way out is OK,
                            // which also closes this screen.
                            new AlertDialog.Builder(PasswordActivity.this)
                                    .setCancelable(false)
                                    .setMessage("Abbiamo inviato un SMS con la tua password al numero specificato.")
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            PasswordActivity.this.finish();
                                        }
                                    }).show();
                        }
                    } else {
                        if (!PasswordActivity.this.isFinishing()) {
                            // A false result keeps the user on this screen with a cancelable
                            // notice, so the number can be edited and sent again.
                            new AlertDialog.Builder(PasswordActivity.this)
                                    .setCancelable(true)
                                    .setMessage("Il numero inserito non \u00e8 corretto oppure non \u00e8 stato confermato.")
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
                    if (waitForRequest.isShowing()) {
                        waitForRequest.dismiss();
                    }

                    // The exception is only printed; the user sees a cancelable communication
                    // alert and can retry.
                    ex.printStackTrace();

                    if (!PasswordActivity.this.isFinishing()) {
                        new AlertDialog.Builder(PasswordActivity.this)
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
        } else {
            if (!PasswordActivity.this.isFinishing()) {
                new AlertDialog.Builder(PasswordActivity.this)
                        .setCancelable(true)
                        .setMessage("Per proseguire \u00e8 necessario inserire un recapito telefonico valido.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        }
    }
}
