/*
 * Lets the user pay an amount to a taxi identified by a code, after showing their current balance.
 * The pay button's click listener checks the taxi code, then the amount, then asks for
 * confirmation, and only then calls commit(). commit() sends the request through Network; on
 * success it hands the returned id to PaymentRealtimeActivity and closes this screen. The
 * isCommitting flag is shared by the pay button's touch listener and commit(), and blocks repeat
 * submissions until a failure resets it. onResume refreshes the background and the balance on
 * every return to the screen, and the menu items use ActivityStack to close other screens before
 * opening the chosen one.
 */
package com.teldedex.taxinapoli;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teldedex.taxinapoli.classes.ActivityStack;
import com.teldedex.taxinapoli.classes.database.Database;
import com.teldedex.taxinapoli.classes.network.Network;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PaymentActivity extends AppCompatActivity {
	
	/**
	 * Shown by commit() and dismissed on every outcome of the request, and also in onDestroy.
	 */
	private ProgressDialog waitForRequest;
	/**
	 * Holds the cached splash image or the last one pushed by the service, and is kept when a
	 * later push brings no image.
	 */
	private BitmapDrawable customizedBackground;
	/**
	 * Set when commit() starts and cleared only on failure or error; after success it stays set
	 * because the activity finishes.
	 */
	private boolean isCommitting;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_payment);
		
		// Registers this screen so the ActivityStack.finishAll calls can close it; onDestroy
		// removes it again.
		ActivityStack.push(this);
		
		// Inizializza il gestore della finestra "attendere" mostrata 
		// quando è in corso l'invio della richiesta al server.
		waitForRequest = new ProgressDialog(this);
		waitForRequest.setIndeterminate(true);
		// Not cancelable, so the back key cannot hide the wait window while a request is pending.
		waitForRequest.setCancelable(false);
		waitForRequest.setMessage("Richiesta in corso");

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.img_logo8888_small);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		}
		
		// Applica lo sfondo personalizzato salvato nella cache.
		try {
			// A missing or undecodable cache file yields null, and the null check keeps the
			// layout's own background; a failed cast lands in the catch.
			customizedBackground = (BitmapDrawable) BitmapDrawable.createFromPath(getCacheDir() + "/splash.jpg");
			if (customizedBackground != null)
				((ImageView) findViewById(R.id.payment_background)).setImageDrawable(customizedBackground);
		} catch(Exception ex) {
			System.out.println("PaymentActivity -> splash error: " + ex.getMessage());
		}
		
		// Imposta il listener del pulsante [ho terminato].
		Button payment_button_done = (Button) findViewById(R.id.payment_button_done);
		payment_button_done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// "Done" behaves exactly like the back key.
				onBackPressed();
			}
		});

		// Imposta il touch listener del pulsante [effettua pagamento],
		Button payment_button_pay = (Button) findViewById(R.id.payment_button_pay);
		// Returning true consumes the touch, so no click reaches the listener below while a
		// request is in flight; returning false lets the normal click go through.
		payment_button_pay.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) { 
				// Disabilita il clic sul pulsante nel caso la richiesta sia in fase di invio.
				return isCommitting; 
			}
		});

		// Imposta click listener del pulsante [effettua pagamento]
		payment_button_pay.setOnClickListener(new View.OnClickListener() {
			
			// Looked up once, when the listener is built, which happens after setContentView, so
			// the views exist.
			EditText payment_editText_taxi = (EditText) findViewById(R.id.payment_editText_taxi);
			EditText payment_editText_amount = (EditText) findViewById(R.id.payment_editText_amount);
			
			@Override
			public void onClick(View v) {

				// Impossibile proseguire se non è stata inserita una sigla taxi valida.
				if (!payment_editText_taxi.getText().toString().matches("^[A-Za-z]+\\d+$")) {
					// A dialog is shown only if the activity is not finishing and its window has
					// focus, as it would not while another dialog is in front. The code must be
					// letters then digits with nothing else: "NA12" passes, while "12NA", "NA 12"
					// and " NA12" fail, since the text is not trimmed before matching.
					if (!isFinishing() && hasWindowFocus()) {
						new AlertDialog.Builder(PaymentActivity.this).setCancelable(true).setMessage(
								"E' necessario inserire una sigla taxi valida prima di proseguire.")
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

										dialog.dismiss();
									}
								}).show();
					}
				}
				else {
					// Impossibile procedere all'invio se non è stato inserito un importo valido.
					double amount = 0.0;
					// A parse failure leaves amount at 0.0, which the next check rejects.
					try {
						amount = Double.parseDouble(payment_editText_amount.getText().toString());
					}
					catch(Exception ex) {  }
					// Accepts whole numbers or exactly two decimals after a dot: "10" and "10.50"
					// pass; "10.5", "10,50" and ".50" fail. The amount > 0 test then rejects "0"
					// and "0.00".
					if (!payment_editText_amount.getText().toString().matches("^\\d+\\.\\d{2}$|^\\d+$") || amount <= 0.0) {
						if (!isFinishing() && hasWindowFocus()) {
							new AlertDialog.Builder(PaymentActivity.this).setCancelable(true).setMessage(
									"E' necessario inserire un importo valido costituito da sole 2 cifre decimali prima di proseguire.")
									.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {

											dialog.dismiss();
										}
									}).show();
						}
					}
					else {
						// Chiede conferma per l'invio della richiesta.
						String message = String.format("Confermare il pagamento di \u20ac %.2f a beneficio di \"%s\"?",
								amount, payment_editText_taxi.getText().toString().trim().toUpperCase());
						// For input "na12" and "10.5" the summary shows "NA12" and 10.50.
						// String.format uses the default locale, so the decimal separator shown
						// may differ from the dot typed.
						if (!isFinishing() && hasWindowFocus()) {
							new AlertDialog.Builder(PaymentActivity.this).setTitle("Riepilogo Pagamento")
									.setCancelable(true).setMessage(message)
									.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {

											// commit() reads both fields again rather than using
											// the values checked here.
											PaymentActivity.this.commit();
											dialog.dismiss();
										}
									}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {

											dialog.dismiss();
										}
									}).show();
						}
					}
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Imposta listener del servizio per la ricezione della splash modificata.
		Network.service(getApplicationContext()).setSplashScreenAvailableHandler(new Network.SplashScreenAvailableHandler() {
			@Override
			public void onComplete(Bitmap image, Bitmap image_960) {
				
				if (image != null)
					customizedBackground = new BitmapDrawable(getResources(), image);
				
				// Se lo sfondo personalizzato è disponibile lo sfondo principale viene rimpiazzato da esso, altrimenti non applica alcuna modifica.
				if (customizedBackground != null)
					((ImageView) findViewById(R.id.payment_background)).setImageDrawable(customizedBackground);
			}
		});
		
		// Mostra l'indicatore di caricamento al posto del saldo.
		final ProgressBar payment_progressBar_info = (ProgressBar) findViewById(R.id.payment_progressBar_info);
		final TextView payment_textView_info = (TextView) findViewById(R.id.payment_textView_info);
		
		// The spinner stays up until fetchBalance succeeds; on failure or error it stays visible
		// and the balance text stays hidden.
		payment_progressBar_info.setVisibility(View.VISIBLE);
		payment_textView_info.setVisibility(View.GONE); 
		
		// Sincronizza il saldo utente (restituito dal server) visualizzandolo nella textview corrispondente.
		Network.service(getApplicationContext()).fetchBalance(new Network.BalanceSynchronizationHandler() {
			
			@Override
			public void onComplete(boolean success, double amount) {
				
				if (success) {
					// E.g. an amount of 12.5 is shown as "€ 12.50".
					payment_textView_info.setText(String.format("\u20ac %.2f", amount));
					payment_progressBar_info.setVisibility(View.GONE);
					payment_textView_info.setVisibility(View.VISIBLE);
				}
				else {
					// success == false is reported as the account not being allowed to make
					// payments, not as a network fault.
					if (!isFinishing()) {
						new AlertDialog.Builder(PaymentActivity.this).setCancelable(true).setMessage(
								"L'account in uso non è abilitato per effettuare questa operazione.")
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
				
				ex.printStackTrace();
				
				if (!isFinishing()) {
					new AlertDialog.Builder(PaymentActivity.this).setCancelable(true).setMessage(
							"Errore di comunicazione. Controlla di avere una connessione dati attiva.")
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
	
	@Override
	public void onBackPressed() {
		// finish() after the default handling makes back, the up arrow and the "done" button all
		// close this screen.
		super.onBackPressed();
		
		finish();
	}
	
	@Override
	protected void onDestroy() {
		
		// Pairs with the push in onCreate so ActivityStack no longer tries to finish this
		// instance.
		ActivityStack.remove(this);
		// A request still in flight must not leave its progress window behind.
		if (waitForRequest.isShowing())
			waitForRequest.dismiss();
		
		super.onDestroy();
	}
	
	/**
	 * Inizializza il menu e le eventuali voci aggiuntive.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu_payment, menu);
		
		// Se l'utente è associato a un punto fisso viene rimossa dal menu la voce 'Indirizzi'.
		HashMap<String, String> fixedPoint = Database.storage(getApplicationContext()).fixedPointByActiveSession();
		// A missing key counts as 0; a present value must be numeric, or Integer.valueOf throws.
		int int_utentepuntofissoid = (fixedPoint.get("int_utentepuntofissoid") == null ? 0 : 
			Integer.valueOf(fixedPoint.get("int_utentepuntofissoid")));

		// A positive id means the session is bound to a fixed point, so the addresses entry is
		// hidden.
		if (int_utentepuntofissoid > 0)
			menu.findItem(R.id.payment_action_addresses).setVisible(false);
		
		// Inizializza le eventuali voci aggiuntive decidendo se mostrarle o nasconderle in funzione di quelle ricevute dal server.
		int additionCount = Network.service(getApplicationContext()).getMenuAdditionCount();
		String prefix = "payment";
		// There are four custom slots, payment_action_custom1 to payment_action_custom4;
		// getIdentifier returns 0 for a name that does not exist. With additionCount 2, custom1
		// and custom2 are shown and given the server's labels for entries 0 and 1, while custom3
		// and custom4 are hidden.
		for (int item = 0; item < 4; item++) {
			// Ricerca la voce nel menu.
			int resId = getResources().getIdentifier(prefix + "_action_custom" + String.valueOf(item + 1), "id", getPackageName()); 
			// Imposta la visibilità della voce e il relativo titolo.
			if (resId > 0)
				menu.findItem(resId).setVisible(additionCount > item);
			// Slot item takes its title from addition number item, so slot order matches the
			// server's list order.
			if (item < additionCount)
				menu.findItem(resId).setTitle(
						Network.service(getApplicationContext()).getMenuAddition(item, "label"));
		}

		return true;
	}
	
	/**
	 * Ascolta il clic sugli elementi del menu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		// Clears the saved state of the ride-request screens before the map is reopened, so a new
		// request starts empty.
		case R.id.payment_action_newrequest:
			final Intent intent = new Intent(this, MapActivity.class);
			SummaryActivity.resetSummary();
			SummaryFixedActivity.resetFixedSummary();
			OptionsActivity.resetOptions();
			PricingActivity.resetPricings();
			// Chiude tutte le schermate tranne quella del menu.
			ActivityStack.finishAllExcept(MenuActivity.class, new Runnable() { 
				@Override
				public void run() {

					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					PaymentActivity.this.startActivity(intent);
				}
			}); 
			return true;
		case R.id.payment_action_addresses:
			final Intent addressesIntent = new Intent(this, AddressesActivity.class);
			// The menu and the map are kept, so back from the addresses screen lands on the map.
			ActivityStack.finishAllExcept(new Class<?>[] { MenuActivity.class, MapActivity.class }, 
					new Runnable() { 
				@Override
				public void run() {

					addressesIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					PaymentActivity.this.startActivity(addressesIntent);
				}
			}); 
			return true;
		case R.id.payment_action_history:
			final Intent historyIntent = new Intent(this, HistoryActivity.class);
			ActivityStack.finishAllExcept(new Class<?>[] { MenuActivity.class, MapActivity.class }, 
					new Runnable() { 
				@Override
				public void run() {

					historyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					PaymentActivity.this.startActivity(historyIntent);
				}
			}); 
			return true;
		case R.id.payment_action_terms:
			// Terms open on top without closing anything, so back returns to this screen.
			startActivity(new Intent(this, TermsActivity.class));
			return true;
		case R.id.payment_action_profile:
			final Intent profileIntent = new Intent(this, ProfileActivity.class);
			ActivityStack.finishAllExcept(new Class<?>[] { MenuActivity.class, MapActivity.class }, 
					new Runnable() { 
				@Override
				public void run() {

					profileIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					PaymentActivity.this.startActivity(profileIntent);
				}
			}); 
			return true;
		case R.id.payment_action_exit:
			// Chiede all'utente la conferma per l'uscita.
			if (!this.isFinishing()) {
				new AlertDialog.Builder(this).setCancelable(true).setMessage(
						"Uscendo sarà necessario effettuare nuovamente il login per usufruire del servizio e ricevere le notifiche. Continuare?")
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								
								// The session is ended on the server and locally before every
								// screen is closed and the login screen starts.
								Network.service(getApplicationContext()).requestLogout();
								Database.storage(getApplicationContext()).performLogout();

								final Intent intent = new Intent(PaymentActivity.this, MainActivity.class);
								ActivityStack.finishAll(new Runnable() { 
									@Override
									public void run() {
										
								        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								  		
								        PaymentActivity.this.startActivity(intent);
									}
								}); 

								dialog.dismiss();
							}
						}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								dialog.dismiss();
							}
						}).show();
			}
			return true;
		default:
			try {
				// Maps a custom item back to its addition: "payment_action_custom3" gives group
				// "3", so index 2's url is opened with ACTION_VIEW. An id with no resource name
				// throws, is caught and falls to the default handling; a name that does not match
				// still returns true.
				String resourceName = getResources().getResourceEntryName(item.getItemId());
				
				Pattern p = Pattern.compile("custom(\\d+)$");
				Matcher m = p.matcher(resourceName);
				
				if (m.find()) {
					Intent externalIntent = new Intent(Intent.ACTION_VIEW);
					externalIntent.setData(Uri.parse(Network.service(getApplicationContext()).getMenuAddition(Integer.valueOf(m.group(1)) - 1, "url")));
					startActivity(externalIntent);
				}
			} catch (Exception ex) {
				
				ex.printStackTrace();
				
				return super.onOptionsItemSelected(item);
			}
			return true;
		}
	}

	/**
	 * Invia al server la richiesta di pagamento dell'importo inserito a beneficio del taxi indicato.
	 */
	private void commit() {
		
		// A second call while a request is pending does nothing.
		if (isCommitting)
			return;
		
		isCommitting = true;
		
		// Nasconde la tastiera.
		if (getCurrentFocus() != null) {
			// The keyboard is hidden through the focused view's window token, which is why a
			// focused view is needed.
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		
		// Visualizza il messaggio "attendere".
		waitForRequest.show();
		
		// Recupera i campi di input.
		final EditText payment_editText_taxi = (EditText) findViewById(R.id.payment_editText_taxi);
		final EditText payment_editText_amount = (EditText) findViewById(R.id.payment_editText_amount);
		
		// Legge la sigla taxi e l'importo inseriti.
		String taxi = payment_editText_taxi.getText().toString().trim().toUpperCase();
		double amount = 0.0;
		try {
			amount = Double.parseDouble(payment_editText_amount.getText().toString());
		}
		catch(Exception ex) { }
		
		// Invia i dati al server e riceve una risposta.
		Network.service(getApplicationContext()).sendPaymentRequest(taxi, amount, new Network.RequestSynchronizationHandler() {
			
			@Override
			public void onComplete(boolean success, int[] historyPaymentId) {
				
				if (success) {
					// Passa alla schermata successiva.
					PaymentRealtimeActivity.setPaymentHistoryRequestId(historyPaymentId[0]);
					final Intent intent = new Intent(PaymentActivity.this, PaymentRealtimeActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					PaymentActivity.this.startActivity(intent);
					if (waitForRequest.isShowing())
						waitForRequest.dismiss();
					// Finishing removes this form from the back stack; isCommitting is left set,
					// so no further taps go through meanwhile.
					PaymentActivity.this.finish();
				}
				else {
					// Informa l'utente dell'esito della richiesta.
					isCommitting = false;
					if (waitForRequest.isShowing())
						waitForRequest.dismiss();
					
					if (!isFinishing()) {
						new AlertDialog.Builder(PaymentActivity.this).setCancelable(true).setMessage(
								"Errore durante l'invio della richiesta. Se il problema persiste prova ad effettuare un nuovo accesso.")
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
				
				// Same recovery as a rejected request: the button is enabled again and the wait
				// window goes away before the message.
				isCommitting = false;
				
				if (waitForRequest.isShowing())
					waitForRequest.dismiss();
				
				if (!isFinishing()) {
					new AlertDialog.Builder(PaymentActivity.this).setCancelable(true).setMessage(
							"Errore durante l'invio della richiesta. Se il problema persiste prova ad effettuare un nuovo accesso.")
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
