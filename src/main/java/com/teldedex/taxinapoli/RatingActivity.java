/*
 * Collects a ride rating (three star bars, a checkbox and free text) and sends it to the server
 * for the request id stored by setHistoryRequestId. That id is static, so every instance shares it
 * and uses the last value set; another screen must set it before this one sends. The menu's save
 * item runs commit(), which checks that all three bars are set, shows a blocking progress dialog
 * and calls Network.sendRatings. When the call completes, the screen closes; on an error, a
 * message appears and the form stays open for another try.
 */
package com.teldedex.taxinapoli;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.RatingBar;

import com.teldedex.taxinapoli.classes.ActivityStack;
import com.teldedex.taxinapoli.classes.network.Network;

import java.util.HashMap;

public class RatingActivity extends AppCompatActivity {

	/**
	 * Stays 0 until setHistoryRequestId is called.
	 */
	private static int historyRequestId;

	/**
	 * Built once in onCreate and not cancelable, so the user cannot touch the form while a send is
	 * running.
	 */
	private ProgressDialog waitForRequest;

	// Esecuzione UI
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rating);

		ActivityStack.push(this);

		waitForRequest = new ProgressDialog(this);
		waitForRequest.setIndeterminate(true);
		waitForRequest.setCancelable(false);
		waitForRequest.setMessage("Salvataggio in corso");

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.img_logo8888_small);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		}

		CheckedTextView rating_checkedTextView_1 = (CheckedTextView)findViewById(R.id.rating_checkedTextView_1);
		// The listener toggles the check mark on each tap.
		rating_checkedTextView_1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((CheckedTextView)v).toggle();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_rating, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		int id = item.getItemId();

		switch (id) {
			case android.R.id.home: {
				onBackPressed();
				break;
			}
			case R.id.rating_action_save: {
				commit();
				break;
			}
			default: {
				consumed = super.onOptionsItemSelected(item);
			}
		}

		return consumed;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		finish();
	}

	@Override
	protected void onDestroy() {
		// A rating still in flight must not leave its progress window behind.
		if (waitForRequest.isShowing()) {
			waitForRequest.dismiss();
		}
		ActivityStack.remove(this);
		super.onDestroy();
	}

	private void commit() {
		final RatingBar rating_ratingBar_1 = (RatingBar)findViewById(R.id.rating_ratingBar_1);
		final RatingBar rating_ratingBar_2 = (RatingBar)findViewById(R.id.rating_ratingBar_2);
		final RatingBar rating_ratingBar_3 = (RatingBar)findViewById(R.id.rating_ratingBar_3);
		final CheckedTextView rating_checkedTextView_1 = (CheckedTextView)findViewById(R.id.rating_checkedTextView_1);
		final EditText rating_editText_1 = (EditText)findViewById(R.id.rating_editText_1);

		// Controllo dati obbligatori
		if (rating_ratingBar_1.getRating() == 0 || rating_ratingBar_2.getRating() == 0 || rating_ratingBar_3.getRating() == 0) {
			if (!isFinishing()) {
				new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setMessage("Per proseguire è necessario completare il form di valutazione.")
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.show();
			}
			return;
		}

		if (getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}

		waitForRequest.show();

		// Every value is sent as a string. Ratings use String.valueOf(float), so four stars
		// becomes "4.0"; the checkbox becomes "1" or "0"; the comment is sent untrimmed.
		HashMap<String, String> ratings = new HashMap<>();
		ratings.put("flt_richiestavalutazionecorsa", String.valueOf(rating_ratingBar_1.getRating()));
		ratings.put("flt_richiestavalutazionetassista", String.valueOf(rating_ratingBar_2.getRating()));
		ratings.put("flt_richiestavalutazioneservizio", String.valueOf(rating_ratingBar_3.getRating()));
		ratings.put("int_richiestatassistasgradito", String.valueOf(rating_checkedTextView_1.isChecked() ? 1 : 0));
		ratings.put("var_richiestavalutazionetxt", rating_editText_1.getText().toString());

		// A one-element array lets the anonymous callbacks update it. It holds the start time
		// until a callback replaces it with the duration; for example, a start of 1000 and an end
		// of 1350 gives 350 ms.
		final long[] elapsed = {System.currentTimeMillis()};
		System.out.println("RatingActivity -> commit start");
		Network.service(getApplicationContext()).sendRatings(historyRequestId, ratings, new Network.SynchronizationHandler() {
			@Override
			public void onComplete(boolean success) {
				if (waitForRequest.isShowing()) {
					waitForRequest.dismiss();
				}
				elapsed[0] = System.currentTimeMillis() - elapsed[0];
				System.out.println("RatingActivity -> commit end: " + elapsed[0] + " (ms)");
				// Runs whatever the success flag is, so the screen closes after any completed
				// call.
				RatingActivity.this.onBackPressed();
			}

			@Override
			public void onError(Exception ex) {
				if (waitForRequest.isShowing()) {
					waitForRequest.dismiss();
				}
				elapsed[0] = System.currentTimeMillis() - elapsed[0];
				System.out.println("RatingActivity -> commit end: " + elapsed[0] + " (ms)");
				ex.printStackTrace();
				if (!isFinishing()) {
					new android.support.v7.app.AlertDialog.Builder(RatingActivity.this)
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
			}
		});
	}

	/**
	 * Set by the screen that opens the rating form, before the form sends anything.
	 */
	public static void setHistoryRequestId(int requestId) {
		historyRequestId = requestId;
	}
}
