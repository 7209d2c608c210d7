/*
 * Shows privacy and terms texts fetched from the network and records whether the user accepted
 * them in a static flag that other code reads through isPositive. Each resume starts both fetches,
 * which share one progress dialog; each callback fills its text view or shows an alert that closes
 * the screen. Back is disabled, so the screen ends only through accept, decline or a failure
 * alert; resetPrivacy clears the flag.
 */
package com.teldedex.taxinapoli;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.teldedex.taxinapoli.classes.ActivityStack;
import com.teldedex.taxinapoli.classes.network.Network;

public class PrivacyActivity extends AppCompatActivity {

    /**
     * Static so the answer outlives the activity; false until accept is tapped, and set back to
     * false by decline, by a failed privacy fetch and by resetPrivacy.
     */
    private static boolean isPositive;

    /**
     * One dialog serves both fetches, so whichever callback arrives first dismisses it.
     */
    private ProgressDialog waitForStatement;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        ActivityStack.push(this);

        waitForStatement = new ProgressDialog(this);
        waitForStatement.setIndeterminate(true);
        // Not cancelable, so the back key cannot dismiss it while a fetch is pending.
        waitForStatement.setCancelable(false);
        waitForStatement.setMessage("Aggiornamento in corso");

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.img_logo8888_small);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        Button privacy_button_accept = (Button) findViewById(R.id.privacy_button_accept);
        privacy_button_accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before finish so the flag already holds the answer once the screen closes.
                isPositive = true;

                finish();
            }
        });

        Button privacy_button_decline = (Button) findViewById(R.id.privacy_button_decline);
        privacy_button_decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPositive = false;

                finish();

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so returning to the screen fetches and rewrites both texts again.
        fetchPrivacyStatement();
        fetchTermsStatement();
    }

    /**
     * Left empty so the back key cannot close the screen without an explicit answer.
     */
    @Override
    public void onBackPressed() {
        // Unallowed function.
    }

    @Override
    protected void onDestroy() {
        ActivityStack.remove(this);
        // A fetch still in flight must not leave its progress window behind.
        if (waitForStatement.isShowing()) {
            waitForStatement.dismiss();
        }
        super.onDestroy();
    }

    private void fetchPrivacyStatement() {
        waitForStatement.show();
        Network.service(getApplicationContext()).fetchPrivacyStatement(new Network.MessageSynchronizationHandler() {

            // Looked up when the handler is created, during the fetch call, before any result
            // arrives.
            TextView privacy_textView_info = (TextView) findViewById(R.id.privacy_textView_info_1);

            @Override
            public void onComplete(boolean success, String message) {
                if(waitForStatement.isShowing()) {
                    waitForStatement.dismiss();
                }

                // On failure the alert is shown only if the activity is not finishing, since it
                // needs a live window; its OK button records a refusal and closes the screen.
                if(success) {
                    privacy_textView_info.setText(message);
                }
                else if(!isFinishing()) {
                    new AlertDialog.Builder(PrivacyActivity.this)
                            .setCancelable(true)
                            .setMessage("Al momento non è disponibile uno statuto sulla privacy per la tua nazione/lingua.")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    isPositive = false;

                                    finish();
                                }
                            })
                            .show();
                }
            }

            @Override
            public void onError(Exception ex) {
                if(waitForStatement.isShowing()) {
                    waitForStatement.dismiss();
                }

                ex.printStackTrace();

                if(!isFinishing()) {
                    new AlertDialog.Builder(PrivacyActivity.this)
                            .setCancelable(true)
                            .setMessage("Errore di comunicazione. Controlla di avere una connessione dati attiva.")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    // A communication error counts as a refusal, the same as a
                                    // missing privacy text.
                                    isPositive = false;

                                    finish();
                                }
                            })
                            .show();
                }
            }
        });
    }

    private void fetchTermsStatement() {
        waitForStatement.show();
        Network.service(getApplicationContext()).fetchTermsAndConditionsStatement(new Network.MessageSynchronizationHandler() {

            TextView terms_textView_info = (TextView) findViewById(R.id.privacy_textView_info_2);

            @Override
            public void onComplete(boolean success, String message) {
                if(waitForStatement.isShowing()) {
                    waitForStatement.dismiss();
                }

                // Unlike the privacy handler, a missing terms text closes the screen without
                // touching the flag, so an earlier accepted answer stays in place.
                if(success) {
                    terms_textView_info.setText(message);
                }
                else if(!isFinishing()) {
                    new AlertDialog.Builder(PrivacyActivity.this)
                            .setCancelable(true)
                            .setMessage("Al momento non è disponibile un documento con i termini e le condizioni del servizio per la tua nazione/lingua.")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    finish();
                                }
                            })
                            .show();
                }
            }

            @Override
            public void onError(Exception ex) {
                if(waitForStatement.isShowing()) {
                    waitForStatement.dismiss();
                }

                ex.printStackTrace();

                if(!isFinishing()) {
                    new AlertDialog.Builder(PrivacyActivity.this)
                            .setCancelable(true)
                            .setMessage("Errore di comunicazione. Controlla di avere una connessione dati attiva.")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    // Only closes the screen; the flag keeps whatever value it
                                    // had.
                                    finish();
                                }
                            })
                            .show();
                }
            }
        });
    }

    /**
     * Read by other code after the screen closes; it reflects the most recent answer across all
     * instances.
     */
    public static boolean isPositive() {
        return isPositive;
    }

    public static void resetPrivacy() {
        isPositive = false;
    }
}
