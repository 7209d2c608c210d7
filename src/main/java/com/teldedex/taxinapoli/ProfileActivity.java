/*
 * Shows the signed-in user's profile in an editable form and saves it both locally and to the
 * server. onCreate sets up the background, action bar, country picker, phone-field touch handling
 * and save button, then calls reload(), which fills the form from the active session's user record
 * kept in currentUser. commit() validates the form, reads currentUser again for the fields the
 * form does not edit, writes the profile to the local Database and then asks Network to
 * synchronize it. A picture cached in the app's cache directory is the first background, and
 * onResume registers a handler that replaces it when Network delivers a newer image. The options
 * menu hides addresses for users with a positive int_utentepuntofissoid and shows up to four
 * server-defined items that open URLs.
 */
package com.teldedex.taxinapoli;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldedex.taxinapoli.classes.ActivityStack;
import com.teldedex.taxinapoli.classes.components.CountryPicker;
import com.teldedex.taxinapoli.classes.database.Database;
import com.teldedex.taxinapoli.classes.network.Network;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProfileActivity extends AppCompatActivity {

	/**
	 * Active session's user row, with every value held as a string and numeric ones parsed on use.
	 * reload() fills it, and commit() reads it, so it must be loaded first; onCreate ensures this
	 * by calling reload() as its last step.
	 */
	HashMap<String, String> currentUser;
	private CountryPicker countryPicker;
	/**
	 * Background currently shown, from the cache file in onCreate or from the network image in
	 * onResume. Keeping it lets a later handler call with a null image put the previous picture
	 * back.
	 */
	private BitmapDrawable customizedBackground;

	// Esecuzione UI
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);

		ActivityStack.push(this);

		try {
			// createFromPath returns null when the file is missing or cannot be decoded, and the
			// null check then keeps the layout's own background. A failed cast or any other error
			// is only logged.
			customizedBackground = (BitmapDrawable) BitmapDrawable.createFromPath(getCacheDir() + "/splash.jpg");
			if (customizedBackground != null) {
				ImageView image_background = (ImageView)findViewById(R.id.profile_background);
				image_background.setImageDrawable(customizedBackground);
			}
		} catch (Exception ex) {
			System.out.println("ProfileActivity -> splash error: " + ex.getMessage());
		}

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.img_logo8888_small);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		}

		// Runs after the user picks a country: refreshes the flag shown in the phone field, then
		// closes the dialog.
		countryPicker = new CountryPicker(this, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				updateCountryPicker();
				dialog.dismiss();
			}
		});

		final EditText profile_editText_phone = (EditText)findViewById(R.id.profile_editText_phone);
		profile_editText_phone.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean consumed = false;
				// Only a finger lifted inside the left compound padding, where updateCountryPicker
				// places the flag, opens the country dialog. That touch is consumed so the field
				// does not also take it; every other touch returns false and edits the number as
				// usual.
				if (event.getAction() == MotionEvent.ACTION_UP && event.getX() <= profile_editText_phone.getCompoundPaddingLeft()) {
					countryPicker.getCountryPicker().show();
					consumed = true;
				}
				return consumed;
			}
		});

		View profile_button_save = findViewById(R.id.profile_button_save);
		profile_button_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commit();
			}
		});

		// Must come after countryPicker is created, because reload() selects the stored country
		// and draws its flag.
		reload();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registered again on every resume. Only the first bitmap is used, and a null one leaves
		// the current background in place.
		Network.service(getApplicationContext()).setSplashScreenAvailableHandler(new Network.SplashScreenAvailableHandler() {
			@Override
			public void onComplete(Bitmap image, Bitmap image_960) {
				if (image != null) {
					customizedBackground = new BitmapDrawable(getResources(), image);
				}

				if (customizedBackground != null) {
					ImageView image_background = (ImageView)findViewById(R.id.profile_background);
					image_background.setImageDrawable(customizedBackground);
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		finish();
	}

	@Override
	protected void onDestroy() {
		ActivityStack.remove(this);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_profile, menu);

		// Controllo punto fisso
		HashMap<String, String> fixedPoint = Database.storage(getApplicationContext()).fixedPointByActiveSession();
		// A missing id counts as 0, meaning not a fixed-point user. A value that is not a number
		// makes Integer.valueOf throw.
		int int_utentepuntofissoid = fixedPoint.get("int_utentepuntofissoid") == null ? 0 : Integer.valueOf(fixedPoint.get("int_utentepuntofissoid"));

		// Non mostra indirizzi per utenti punto fisso
		if (int_utentepuntofissoid > 0) {
			menu.findItem(R.id.profile_action_addresses).setVisible(false);
		}

		// Menu customizzati
		int additionCount = Network.service(getApplicationContext()).getMenuAdditionCount();
		String menuName = "profile";
		// Up to four optional items, profile_action_custom1..4. Item i is visible only when
		// getMenuAdditionCount() > i. With 2, custom1 and custom2 show and take the labels of
		// additions 0 and 1.
		for (int i = 0; i < 4; i++) {
			// Resolves the item id by name at runtime; for example, i = 0 looks up
			// "profile_action_custom1". getIdentifier returns 0 when no id of that name exists,
			// and that case skips the visibility change.
			int resId = getResources().getIdentifier(menuName + "_action_custom" + String.valueOf(i + 1), "id", getPackageName());

			if (resId > 0) {
				menu.findItem(resId).setVisible(additionCount > i);
			}

			if (i < additionCount) {
				// The title is the "label" field of addition i.
				menu.findItem(resId).setTitle(Network.service(getApplicationContext()).getMenuAddition(i, "label"));
			}
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for every branch, except when the default branch fails and hands the item to
		// the superclass.
		boolean consumed = true;
		int id = item.getItemId();

		switch (id) {
			case android.R.id.home: {
				onBackPressed();
				break;
			}
			case R.id.profile_action_newrequest: {
				// Clears the static state of the request screens, so the map opens a blank new
				// request.
				SummaryActivity.resetSummary();
				SummaryFixedActivity.resetFixedSummary();
				OptionsActivity.resetOptions();
				PricingActivity.resetPricings();
				final Intent intent = new Intent(this, MapActivity.class);
				// MapActivity is started from the Runnable handed to finishAll. CLEAR_TOP with
				// SINGLE_TOP reuses a map instance already at the top of the stack instead of
				// stacking another one.
				ActivityStack.finishAll(new Runnable() {
					@Override
					public void run() {
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					}
				});
				break;
			}
			case R.id.profile_action_history: {
				final Intent intent = new Intent(this, HistoryActivity.class);
				// Keeps MapActivity alive, so history opens above the map and going back returns
				// there.
				ActivityStack.finishAllExcept(MapActivity.class, new Runnable() {
					@Override
					public void run() {
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					}
				});
				break;
			}
			case R.id.profile_action_addresses: {
				final Intent intent = new Intent(this, AddressesActivity.class);
				ActivityStack.finishAllExcept(MapActivity.class, new Runnable() {
					@Override
					public void run() {
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					}
				});
				break;
			}
			case R.id.profile_action_terms: {
				startActivity(new Intent(this, TermsActivity.class));
				break;
			}
			case R.id.profile_action_exit: {
				// Skips the dialog while the activity is finishing, since its window is about to
				// go away.
				if (!isFinishing()) {
					new AlertDialog.Builder(this)
							.setCancelable(true)
							.setMessage("Uscendo sarà necessario effettuare nuovamente il login per usufruire del servizio e ricevere le notifiche. Continuare?")
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Order: tell the server, delete the local session, close
									// every activity, then open MainActivity.
									Network.service(getApplicationContext()).requestLogout();

									// Cancella sessione
									Database.storage(getApplicationContext()).performLogout();

									final Intent intent = new Intent(ProfileActivity.this, MainActivity.class);
									ActivityStack.finishAll(new Runnable() {
										@Override
										public void run() {
											intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
											startActivity(intent);
										}
									});

									dialog.dismiss();
								}
							})
							.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.show();
				}
				break;
			}
			default: {
				try {
					Resources resources = getResources();
					String name = resources.getResourceEntryName(id);
					// Maps a custom item back to its addition by the number at the end of its
					// resource entry name. For example, "profile_action_custom3" yields "3", which
					// becomes index 2, and that addition's "url" is opened with ACTION_VIEW. Names
					// without that suffix are consumed and nothing happens. Any exception, such as
					// an id with no entry name, a bad URL or no app to open it, is printed and the
					// item goes to the superclass.
					Pattern pattern = Pattern.compile("custom(\\d+)$");
					Matcher matcher = pattern.matcher(name);
					if (matcher.find()) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(Network.service(getApplicationContext()).getMenuAddition(Integer.valueOf(matcher.group(1)) - 1, "url")));
						startActivity(intent);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					consumed = super.onOptionsItemSelected(item);
				}
			}
		}

		return consumed;
	}

	private void reload() {
		// Reads the local database only; no network call is made here.
		currentUser = Database.storage(getApplicationContext()).userByActiveSession();

		TextView profile_textView_fixedpointname = (TextView)findViewById(R.id.profile_textView_fixedpointname);
		EditText profile_editText_fname = (EditText)findViewById(R.id.profile_editText_fname);
		EditText profile_editText_lname = (EditText)findViewById(R.id.profile_editText_lname);
		EditText profile_editText_email = (EditText)findViewById(R.id.profile_editText_email);
		EditText profile_editText_phone = (EditText)findViewById(R.id.profile_editText_phone);

		// Controllo punto fisso
		int int_utentepuntofissoid = currentUser.get("int_utentepuntofissoid") == null ? 0 : Integer.valueOf(currentUser.get("int_utentepuntofissoid"));

		// Visualizzazione condizionata
		if (int_utentepuntofissoid > 0) {
			// Fixed-point users see the business name instead of the first- and last-name fields.
			profile_textView_fixedpointname.setVisibility(View.VISIBLE);
			profile_editText_fname.setVisibility(View.GONE);
			profile_editText_lname.setVisibility(View.GONE);
		} else {
			profile_textView_fixedpointname.setVisibility(View.GONE);
			profile_editText_fname.setVisibility(View.VISIBLE);
			profile_editText_lname.setVisibility(View.VISIBLE);
		}

		// All fields are filled whatever their visibility, so commit() reads back the stored name
		// even when those fields are hidden.
		profile_textView_fixedpointname.setText(currentUser.get("var_utenteragionesociale"));
		profile_editText_fname.setText(currentUser.get("var_utentenome"));
		profile_editText_lname.setText(currentUser.get("var_utentecognome"));
		profile_editText_email.setText(currentUser.get("var_utenterecapitoemail"));
		profile_editText_phone.setText(currentUser.get("var_utenterecapitocellulare"));

		try {
			// Math.abs drops a leading minus, so a stored "-44" or "44" both select code 44. A
			// missing or non-numeric prefix throws, is ignored, and leaves the picker on its
			// current country.
			int phonecode = Math.abs(Integer.valueOf(currentUser.get("var_utenterecapitocellulareprefisso")));
			countryPicker.setCountryWithCountryPhoneCode(phonecode);
		} catch (Exception ignored) {
		}

		// Runs even when the prefix lookup failed, so the field always shows the picker's current
		// flag.
		updateCountryPicker();
	}

	private void updateCountryPicker() {
		EditText profile_editText_phone = (EditText)findViewById(R.id.profile_editText_phone);
		// setCompoundDrawables draws the flag with the bounds already set on the drawable. Its
		// width is what makes up the left padding tested in the touch listener.
		profile_editText_phone.setCompoundDrawables(countryPicker.flagDrawableForCurrentCountry(), null, null, null);
	}

	private void commit() {
		EditText profile_editText_fname = (EditText)findViewById(R.id.profile_editText_fname);
		EditText profile_editText_lname = (EditText)findViewById(R.id.profile_editText_lname);
		EditText profile_editText_phone = (EditText)findViewById(R.id.profile_editText_phone);
		EditText profile_editText_email = (EditText)findViewById(R.id.profile_editText_email);

		String fname = profile_editText_fname.getText().toString().trim();
		String lname = profile_editText_lname.getText().toString().trim();
		String email = profile_editText_email.getText().toString().trim();
		// The dial code comes from the picker's selected country, not from the phone text.
		String phoneCountryCode = countryPicker.getCurrentCountry().dial_code;
		String phone = profile_editText_phone.getText().toString().trim();

		// Controllo punto fisso
		int int_utentepuntofissoid = currentUser.get("int_utentepuntofissoid") == null ? 0 : Integer.valueOf(currentUser.get("int_utentepuntofissoid"));

		// ************************************************************************************
		// Controllo dati obbligatori
		// ************************************************************************************
		// Tutti gli utenti devono avere nome e cognome, tranne se appartengono ad un punto fisso
		if (int_utentepuntofissoid < 1 && (fname.length() == 0 || lname.length() == 0)) {
			if (!isFinishing()) {
				new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setMessage("Per proseguire è necessario inserire un nominativo completo.")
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

		// Questi controlli sono uguali per tutti i tipi di utente
		if (phoneCountryCode.length() == 0 || phone.length() == 0 || !CountryPicker.isValidPhoneNumber(countryPicker.getCurrentCountry(), phone)) {
			// Triggered by an empty dial code, an empty number, or a number that
			// CountryPicker.isValidPhoneNumber rejects for the selected country.
			if (!isFinishing()) {
				new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setMessage("Per proseguire è necessario inserire un recapito telefonico valido.")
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

		// The emptiness test runs first; the address must then fully match Android's
		// Patterns.EMAIL_ADDRESS.
		if (email.length() == 0 || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			if (!isFinishing()) {
				new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setMessage("Per proseguire è necessario inserire un indirizzo e-mail valido.")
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

		// ************************************************************************************
		// Salvataggio
		// ************************************************************************************
		if (getCurrentFocus() != null) {
			// Closes the soft keyboard before the result dialogs appear.
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}

		// Fields the form does not edit are copied from currentUser so the save writes them back
		// unchanged. Each confirmation flag is true only when it is exactly "1".
		String var_utentelogin = currentUser.get("var_utentelogin");
		boolean int_utenteconfermacellulare = "1".equals(currentUser.get("int_utenteconfermacellulare"));
		boolean int_utenteconfermaemail = "1".equals(currentUser.get("int_utenteconfermaemail"));
		String var_utenteragionesociale = currentUser.get("var_utenteragionesociale");
		int int_utenteconvenzioneid = currentUser.get("int_utenteconvenzioneid") == null ? 0 : Integer.valueOf(currentUser.get("int_utenteconvenzioneid"));
		String var_utenteconvenzionetipo = currentUser.get("var_utenteconvenzionetipo");

		// Saved locally before synchronizing, so the local copy keeps the edits even when the
		// network call fails.
		Database.storage(getApplicationContext()).saveUserProfile(var_utentelogin, fname, lname, email, phoneCountryCode, phone, int_utenteconfermaemail, int_utenteconfermacellulare, int_utentepuntofissoid, var_utenteragionesociale, int_utenteconvenzioneid, var_utenteconvenzionetipo);

		// On success, a non-cancelable dialog appears and its OK closes the screen. A false result
		// reports missing rights, and an error reports a connection problem; in both cases the
		// form stays open so the user can retry.
		Network.service(getApplicationContext()).synchronizeProfile(true, new Network.SynchronizationHandler() {
			@Override
			public void onComplete(boolean success) {
				if (success) {
					if (!isFinishing()) {
						new android.support.v7.app.AlertDialog.Builder(ProfileActivity.this)
								.setCancelable(false)
								.setMessage("Salvataggio completato correttamente.")
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										finish();
									}
								})
								.show();
					}
				} else if (!isFinishing()) {
					new android.support.v7.app.AlertDialog.Builder(ProfileActivity.this)
							.setCancelable(true)
							.setMessage("L'account in uso non dispone dei diritti necessari per completare questa operazione.")
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.show();
				}
			}

			@Override
			public void onError(Exception ex) {
				ex.printStackTrace();
				if (!isFinishing()) {
					new android.support.v7.app.AlertDialog.Builder(ProfileActivity.this)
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
}
