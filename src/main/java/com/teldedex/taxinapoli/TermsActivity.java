/*
 * Shows the terms-and-conditions text fetched from the Network service and offers a button that
 * opens DepartActivity. Every onResume calls fetchTermsStatement(), which shows the progress
 * dialog and passes Network a handler. That handler dismisses the dialog and then either puts the
 * text in the view or shows an alert whose OK closes the screen. onDestroy removes the screen from
 * ActivityStack and dismisses a dialog that is still showing.
 */
package com.teldedex.taxinapoli;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.teldedex.taxinapoli.classes.ActivityStack;
import com.teldedex.taxinapoli.classes.network.Network;

public class TermsActivity extends AppCompatActivity {

    /**
     * Shown at the start of every fetch and dismissed by either callback or by onDestroy; it is
     * not cancelable, so the user waits for the outcome.
     */
    private ProgressDialog waitForStatement;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        ActivityStack.push(this);
        waitForStatement = new ProgressDialog(this);
        waitForStatement.setIndeterminate(true);
        waitForStatement.setCancelable(false);
        waitForStatement.setMessage("Aggiornamento in corso");
        /*
         * Setup action bar
         */
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.img_logo8888_small);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        /*
         * Setup action button listener
         */
        final Button terms_button_depart = (Button) findViewById(R.id.terms_button_depart);
        terms_button_depart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens DepartActivity above this screen; coming back resumes this screen, which
                // fetches the text again.
                startActivity(new Intent(TermsActivity.this, DepartActivity.class));
            }
        });
    }

    protected void onResume() {
        super.onResume();
        // Fetching on every resume, not only at creation, reloads the text each time the screen
        // comes back to the front.
        fetchTermsStatement();
    }

    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    protected void onDestroy() {
        ActivityStack.remove(this);
        // A fetch still in flight must not leave its progress window behind.
        if (waitForStatement.isShowing()) {
            waitForStatement.dismiss();
        }
        super.onDestroy();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_terms, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        switch(item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                consumed = true;
                break;
            }
            case R.id.terms_action_close: {
                // Closes the screen directly with finish(), while the up arrow goes through
                // onBackPressed.
                finish();
                consumed = true;
                break;
            }
            default: {
                consumed = super.onOptionsItemSelected(item);
            }
        }
        return consumed;
    }

    private void fetchTermsStatement() {
        waitForStatement.show();
        Network.service(getApplicationContext()).fetchTermsAndConditionsStatement(new Network.MessageSynchronizationHandler() {
            final TextView terms_textView_info;
            {
                // Looked up once when the handler is built inside fetchTermsStatement, which
                // onResume only calls after setContentView in onCreate has inflated the layout.
                terms_textView_info = ((TextView) findViewById(R.id.terms_textView_info));
            }
            public void onComplete(boolean success, String message) {
                if (waitForStatement.isShowing()) {
                    waitForStatement.dismiss();
                }
                if (success) {
                    terms_textView_info.setText(message);
                } else {
                    if (!isFinishing()) {
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(TermsActivity.this)
                                .setCancelable(true)
                                .setMessage("Al momento non è disponibile un documento con i termini e le condizioni del servizio per la tua nazione/lingua.")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });
                        alertBuilder.show();
                    }
                }
            }
            // Transport errors also close the screen on OK, unlike the registration screen, which
            // stays open after the same message.
            public void onError(Exception e) {
                if (waitForStatement.isShowing()) {
                    waitForStatement.dismiss();
                }
                e.printStackTrace();
                if (!isFinishing()) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(TermsActivity.this)
                            .setCancelable(true)
                            .setMessage("Errore di comunicazione. Controlla di avere una connessione dati attiva.")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                    alertBuilder.show();
                }
            }
        });
    }
}
