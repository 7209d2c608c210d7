/*
 * Login and splash screen: it loads a cached background, signs the user in with a cached account
 * on resume or with an email or phone and password form, and then runs a three-step
 * synchronization (profile first, then options and pricings in parallel) behind a progress bar.
 * Once all steps report, it shows any server messages as a chain of dialogs, checks the phone and
 * email confirmation flags and opens the menu, the map or the PIN screen. Notification extras are
 * handled right away when another activity is on top, or kept and replayed after login. The
 * boolean flags shared by the callbacks gate touch dispatch, back presses and the automatic login.
 */
package com.teldedex.taxinapoli;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.teldedex.taxinapoli.classes.ActivityStack;
import com.teldedex.taxinapoli.classes.SSU;
import com.teldedex.taxinapoli.classes.components.CountryPicker;
import com.teldedex.taxinapoli.classes.database.Database;
import com.teldedex.taxinapoli.classes.network.Network;
import com.teldedex.taxinapoli.classes.network.gcm.RegistrationIntentService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

	/**
	 * Static, so it is shared by every instance. onCreate and onPause set it to true,
	 * setAutomaticLoginEnabled lets other code set it, and onResume tries the cached login only
	 * while it is true.
	 */
	private static boolean isAutomaticLoginEnabled;

	/**
	 * Holds the selected country. Its dial code prefixes phone logins and its flag is drawn inside
	 * the phone field.
	 */
	private CountryPicker countryPicker;

	/**
	 * Background image. It comes from the cached splash file in onCreate and can be replaced later
	 * by the splash handler registered in onResume.
	 */
	private BitmapDrawable customizedBackground;
	/**
	 * Notification extras that arrived while no other activity was on top. gotoFinalActivity
	 * replays them once after a successful login and then clears them.
	 */
	private Bundle scheduledNotification;

	/**
	 * Set only by setBusy. While false, dispatchTouchEvent drops every touch, onResume skips the
	 * automatic login and back presses are ignored.
	 */
	private boolean isUserInteractionEnabled;
	/**
	 * True from startSynchronization until a failed step, a failed message check or the moment the
	 * screen is left. While true, back presses, background taps and a new automatic login are
	 * blocked.
	 */
	private boolean isSynchronizing;
	/**
	 * Tracks whether the expanded email or phone form is shown. switchToFullLogin sets it to the
	 * opposite value while animating and to the target value when its fades report.
	 */
	private boolean isFullLoginVisible;
	/**
	 * Both flags are set while the fades of switchToSync or switchToFullLogin run;
	 * dispatchTouchEvent drops touches until they clear.
	 */
	private boolean isAnimatingMainLayouts;
	private boolean isAnimatingLoginLayout;
	/**
	 * True while a notification-triggered history sync is in flight, so that onResume does not
	 * start an automatic login over it.
	 */
	private boolean isProcessingNotification;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		/*
		 * controllo se la MainActivity è stata aperta tramite notifica. se l'app
		 * dovesse già essere aperta, si torna subito alla HistoryDetailActivity,
		 * altrimenti l'apertura viene schedulata e viene ripresa non appena è completato
		 * il processo di login.
		 */
		if (getIntent().getExtras() != null) {
			final Bundle extras = getIntent().getExtras();
			// Any exception in this block, such as Integer.valueOf on a missing or non-numeric id,
			// is printed and swallowed, and the activity goes on starting normally. If no other
			// activity is on top, the extras are only stored in scheduledNotification.
			try {
				extras.getString("message");
				final String session = extras.getString("session");
				final String section = extras.getString("section");
				final String id = extras.getString("id");
				/*
				 * controllo se l'app era aperta in foreground prima di ricevere il messaggio.
				 * in caso negativo schedulo l'apertura della notifica qualora l'utente riuscirà
				 * ad effettuare il login.
				 */
				if (ActivityStack.size() > 0 && !(ActivityStack.getLast() instanceof MainActivity)) {
					// The notification is acted on only for section "RH" and only when its session
					// matches the session of the stored active user.
					HashMap<String, String> user = Database.storage(getApplicationContext()).userByActiveSession();
					/*
					 * controllo lo stato di autenticazione corrente dell'utente. in caso di richiesta di
					 * un aggiornamento da parte del sistema, visualizzo il contenuto aggiornato soltanto se
					 * la stessa richiesta è correlata ad una sessione utente valida e, durante lo svolgimento
					 * di tale richiesta, viene effettivamente sincronizzato il database.
					 */
					if ("RH".equals(section) && user.get("var_utentesessioneid").equals(session)) {
						isProcessingNotification = true;
						// Parsing happens before the network call, so a bad id throws here and is
						// caught below without starting any sync.
						final int historyRequestId = Integer.valueOf(id);
						Network.service(getApplicationContext()).synchronizeHistory(historyRequestId, new Network.SynchronizationHandler() {
							@Override
							public void onComplete(boolean success) {
								if (success) {
									/*
									 * chiudo le eventuali finestre aperte e visualizzo la HistoryActivity,
									 * quindi la HistoryDetailActivity.
									 */
									ActivityStack.finishAllExcept(new Class[] { MenuActivity.class, MapActivity.class }, new Runnable() {
										@Override
										public void run() {
											// The list is started first and the detail second, so
											// the detail sits on top and back returns to the list.
											Intent historyIntent = new Intent(MainActivity.this, HistoryActivity.class);
											historyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
											startActivity(historyIntent);
											Intent historyDetailIntent = new Intent(MainActivity.this, HistoryDetailActivity.class);
											historyDetailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
											// The detail screen reads its id from this static
											// setter, so it must be set before the detail activity
											// is started.
											HistoryDetailActivity.setHistoryRequestId(historyRequestId);
											startActivity(historyDetailIntent);
											isProcessingNotification = false;
										}
									});
								} else {
									// A false result means the ride could not be synchronized for
									// this profile, so the flag is released and the user is told
									// to log in with another profile.
									isProcessingNotification = false;
									if (!isFinishing())
										new AlertDialog.Builder(MainActivity.this).setCancelable(true).setMessage("E' necessario accedere con un profilo differente per visualizzare gli aggiornamenti per questa corsa.").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												dialog.dismiss();
											}
										}).show();
								}
							}

							@Override
							public void onError(Exception ex) {
								isProcessingNotification = false;
								if (!isFinishing())
									new AlertDialog.Builder(MainActivity.this).setCancelable(true).setMessage("Errore di comunicazione. Controlla di avere una connessione dati attiva.").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											dialog.dismiss();
										}
									}).show();
							}
						});
					}
				} else scheduledNotification = extras;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// The push comes after the notification check above, so that check sees the stack without
		// this instance; onDestroy removes it again.
		ActivityStack.push(this);

		try {
			// BitmapDrawable.createFromPath returns null when the cached splash file is missing or
			// cannot be decoded; in that case the layout's default background stays.
			customizedBackground = (BitmapDrawable) BitmapDrawable.createFromPath(getCacheDir() + "/" + "splash.jpg");
			if (customizedBackground != null) {
				((ImageView) findViewById(R.id.main_background)).setImageDrawable(customizedBackground);
			}
		} catch (Exception ex) {
			System.out.println("MainActivity -> splash error: " + ex.getMessage());
		}

		// Every new instance tries the automatic login on its first onResume.
		isAutomaticLoginEnabled = true;

		// Choosing a country redraws the flag in the phone field through update().
		countryPicker = new CountryPicker(MainActivity.this, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				update();
				dialog.dismiss();
			}
		});

		VideoView main_background_video = (VideoView) findViewById(R.id.main_background_video);
		main_background_video.setVisibility(View.GONE);

		// tap sullo sfondo semplice per ritornare allo stato precedente
		findViewById(R.id.main_background).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isSynchronizing && isFullLoginVisible) {
					switchToFullLogin(false, true);
				}
			}
		});

		// double press sul logo per accedere alla pagina informativa
		findViewById(R.id.main_logo_login).setOnTouchListener(new View.OnTouchListener() {
			// Returning true from onDown makes onTouch consume the first touch, so the detector
			// keeps receiving the rest of the gesture and can recognize the double tap.
			GestureDetector detector = new GestureDetector(MainActivity.this, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDown(MotionEvent e) {
					return true;
				}

				@Override
				public boolean onDoubleTap(MotionEvent e) {
					startActivity(new Intent(MainActivity.this, InfoActivity.class));
					return super.onDoubleTap(e);
				}
			});

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return detector.onTouchEvent(event);
			}
		});

		// tap sulla bandiera per aprire il countryPickerDialog
		final EditText main_editText_phone = (EditText) findViewById(R.id.main_editText_phone);
		main_editText_phone.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only a finger lifted inside the left compound padding, where the flag is drawn,
				// opens the picker and is consumed. Every other event returns false, so the
				// EditText still handles focus and typing.
				boolean consumed = true;
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (event.getX() <= main_editText_phone.getCompoundPaddingLeft()) {
						countryPicker.getCountryPicker().show();
					} else
						consumed = false;
				} else
					consumed = false;
				return consumed;
			}
		});

		// tap sul pulsante di login con email o phone/password
		findViewById(R.id.main_button_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A non-blank email wins. Otherwise the login is the picker's dial code followed
				// by the typed phone text, with no separator.
				final String login, email = ((EditText) findViewById(R.id.main_editText_email)).getText().toString();
				String phone = ((EditText) findViewById(R.id.main_editText_phone)).getText().toString();
				if (email.trim().isEmpty()) {
					login = countryPicker.getCurrentCountry().dial_code + phone;
				} else login = email;
				final String password = ((EditText) findViewById(R.id.main_editText_password)).getText().toString();
				// Blank fields are caught here before any network call; only a full pair reaches
				// the authentication below.
				if (login.trim().isEmpty() || password.trim().isEmpty()) {
					if (!isFinishing())
						new AlertDialog.Builder(MainActivity.this).setCancelable(true).setMessage("Informazioni di accesso insufficienti").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						}).show();
				} else {
					// Busy mode blocks every touch and back press until one of the two callbacks
					// clears it.
					setBusy(true);
					Network.service(getApplicationContext()).authenticateWithLoginAndPassword(login, password, new Network.AuthenticationHandler() {
						@Override
						public void onComplete(boolean success) {
							setBusy(false);
							if (!success) {
								if (!isFinishing())
									new AlertDialog.Builder(MainActivity.this).setCancelable(true).setMessage("Autenticazione non riuscita. Se sei un nuovo utente riceverai a breve un link di attivazione presso la tua casella di posta elettronica.").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											dialog.dismiss();
										}
									}).show();
							} else {
								// Only a successful authentication moves on: the sync layout fades
								// in and the three-step synchronization starts.
								switchToSync(true, true);
								startSynchronization();
							}
						}

						@Override
						public void onError(Exception ex) {
							setBusy(false);
							if (!isFinishing())
								new AlertDialog.Builder(MainActivity.this).setCancelable(true).setMessage("Autenticazione non riuscita. Controlla di avere una connessione dati attiva.").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
									}
								}).show();
						}
					});
				}
			}
		});

		// tap sul pulsante per il login completo con email/password
		findViewById(R.id.main_button_email).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// All three fields are cleared so that text left in the now-hidden email field
				// cannot win over the phone number in the login choice above.
				resetLoginForm();
				EditText main_editText_email = (EditText) findViewById(R.id.main_editText_email);
				EditText main_editText_phone = (EditText) findViewById(R.id.main_editText_phone);
				main_editText_email.setVisibility(View.VISIBLE);
				main_editText_phone.setVisibility(View.GONE);
				switchToFullLogin(true, true);
			}
		});

		// tap sul pulsante per il login completo con phone/password
		findViewById(R.id.main_button_phone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetLoginForm();
				EditText main_editText_email = (EditText) findViewById(R.id.main_editText_email);
				EditText main_editText_phone = (EditText) findViewById(R.id.main_editText_phone);
				main_editText_email.setVisibility(View.GONE);
				main_editText_phone.setVisibility(View.VISIBLE);
				switchToFullLogin(true, true);
			}
		});

		// tap sul pulsante di registrazione
		findViewById(R.id.main_button_subscription).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyboard is hidden before leaving so that it does not stay open over the
				// next screen.
				if (getCurrentFocus() != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				}
				startActivity(new Intent(MainActivity.this, SubscriptionActivity.class));
			}
		});

		// tap sul pulsante per il recupero credenziali
		findViewById(R.id.main_button_recovery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getCurrentFocus() != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				}
				startActivity(new Intent(MainActivity.this, PasswordActivity.class));
			}
		});

		// tap sul pulsante per riprovare la sincronizzazione
		findViewById(R.id.main_button_retry).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts the whole three-step synchronization again from zero.
				switchToSync(true, true);
				startSynchronization();
			}
		});

		// Initial state: not busy, form collapsed and sync layout shown without animation, while
		// onResume decides between the automatic login and the form.
		setBusy(false);
		switchToFullLogin(false, false);
		switchToSync(true, false);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// isUserInteractionEnabled is false during a manual login or a sync, so a resume in those
		// states does not start a second login.
		if (isUserInteractionEnabled) {
			if (isAutomaticLoginEnabled && !isSynchronizing && !isProcessingNotification) {
				// A splash image delivered later replaces the background; if none is delivered,
				// the image loaded in onCreate stays.
				Network.service(getApplicationContext()).setSplashScreenAvailableHandler(new Network.SplashScreenAvailableHandler() {
					@Override
					public void onComplete(Bitmap image, Bitmap image_960) {
						if (image != null)
							customizedBackground = new BitmapDrawable(getResources(), image);
						if (customizedBackground != null) {
							((ImageView) findViewById(R.id.main_background)).setImageDrawable(customizedBackground);
						}
					}
				});

				update();

				setBusy(false);
				switchToFullLogin(false, false);
				switchToSync(true, false);
				// On success this goes straight into the synchronization. A false result or an
				// error shows the collapsed login buttons instead of the sync layout.
				Network.service(getApplicationContext()).authenticateWithCachedUser(new Network.AuthenticationHandler() {
					@Override
					public void onComplete(boolean success) {
						if (success) {
							switchToSync(true, true);
							startSynchronization();
						} else {
							switchToFullLogin(false, false);
							switchToSync(false, false);
						}
					}

					@Override
					public void onError(Exception ex) {
						switchToFullLogin(false, false);
						switchToSync(false, false);
						if (!isFinishing())
							new AlertDialog.Builder(MainActivity.this).setCancelable(true).setMessage("Autenticazione automatica non riuscita. Controlla di avere una connessione dati attiva.").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							}).show();
					}
				});
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Leaving the screen re-arms the automatic login for the next onResume, unless
		// setAutomaticLoginEnabled(false) is called before that.
		isAutomaticLoginEnabled = true;
	}

	@Override
	public void onBackPressed() {
		// Back does nothing while busy or syncing. Otherwise it collapses the expanded form, or,
		// with the form already collapsed, finishes every activity on the stack.
		if (isUserInteractionEnabled && !isSynchronizing) {
			if (isFullLoginVisible) {
				switchToFullLogin(false, true);
			} else ActivityStack.finishAll(null);
		}
	}

	@Override
	protected void onDestroy() {
		ActivityStack.remove(this);

		super.onDestroy();
	}

	@Override
	public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
		// The && chain short-circuits, so while busy or animating the event is never passed to the
		// window and no view sees it.
		return isUserInteractionEnabled && !isAnimatingMainLayouts && !isAnimatingLoginLayout && super.dispatchTouchEvent(ev);
	}

	/**
	 * Static, so it can be called without an instance and affects the next onResume of any
	 * instance.
	 */
	public static void setAutomaticLoginEnabled(boolean enabled) {
		isAutomaticLoginEnabled = enabled;
	}

	/**
	 * Draws the current country's flag as the left compound drawable of the phone field; that
	 * padding is also the tap area tested in onCreate.
	 */
	private void update() {
		EditText main_editText_phone = (EditText) findViewById(R.id.main_editText_phone);
		if (main_editText_phone != null) {
			main_editText_phone.setCompoundDrawables(countryPicker.flagDrawableForCurrentCountry(), null, null, null);
		}
	}

	private void startSynchronization() {
		isSynchronizing = true;
		setBusy(true);

		final ProgressBar main_progressBar_sync = (ProgressBar) findViewById(R.id.main_progressBar_sync);
		final Button main_button_retry = (Button) findViewById(R.id.main_button_retry);

		// 100 / 3 is integer division, so progressDelta is 33 and the three steps together add up
		// to 99.
		int progressDelta = (int) Math.floor(100 / 3);
		// The single-element arrays and the list let the anonymous callbacks below update shared
		// counters from their own scope.
		final List<Exception> progressError = new ArrayList<>();
		final int[] progressCount = new int[] { 0 };
		final Runnable progressCountCallback = new Runnable() {
			@Override
			public void run() {
				main_progressBar_sync.setProgress(progressCount[0]);
				main_button_retry.setVisibility(View.GONE);
				// % binds tighter than +, so the test reads progressCount + 1 == 100 and is true
				// only at 99, once all three steps have added 33. Example: profile 33, options 66,
				// pricings 99, and only then does the check run.
				if ((progressCount[0] + 100 % progressDelta) == 100) {
					setBusy(false);
					// Any error collected by any step turns the whole synchronization into a
					// failure with a retry, even if the other steps succeeded.
					if (progressError.size() > 0) {
						// isSynchronizing is cleared here, or when the message check fails. On
						// success it stays true until finishSynchronization leaves the screen,
						// which keeps back presses and background taps blocked meanwhile.
						isSynchronizing = false;
						main_button_retry.setVisibility(View.VISIBLE);
						if (!isFinishing())
							new AlertDialog.Builder(MainActivity.this).setCancelable(true).setMessage("Accesso non riuscito. Assicurati di avere una connessione dati attiva.").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							}).show();
					} else {
						// With no errors, pending server messages are fetched before leaving; an
						// empty array leads straight to finishSynchronization.
						Network.service(getApplicationContext()).checkMessages(new Network.ActionSheetHandler() {
							@Override
							public void onComplete(boolean success, JSONArray messages) {
								if (messages.length() == 0)
									finishSynchronization();
								else {
									// One non-cancelable dialog is built for each message and
									// queued. messagesCallback shows the next one, and each item
									// tap either shows the following dialog or, on the last
									// message, ends the chain.
									final LinkedList<AlertDialog> alertDialogs = new LinkedList<>();
									final boolean[] canContinue = new boolean[] { true };
									final Runnable messagesCallback = new Runnable() {
										@Override
										public void run() {
											// poll removes the head, so each dialog is shown once
											// and the queue empties in message order.
											AlertDialog currentAlertDialog = alertDialogs.poll();
											if (currentAlertDialog != null && !isFinishing()) {
												currentAlertDialog.show();
												alertDialogs.remove(currentAlertDialog);
											}
										}
									};
									for (int m = 0, nm = messages.length(); m < nm; m++) {
										final JSONObject currentMessage = SSU.ifsetJSONObject(messages, m);
										// A message whose "dismiss" is "KO" forbids continuing
										// whatever action the user picks.
										if ("KO".equals(SSU.ifsetString(currentMessage, "dismiss"))) {
											canContinue[0] = false;
										}
										// Only the last dialog ends the chain; earlier ones just
										// show the next one.
										final boolean lastMessage = m == nm - 1;
										final JSONArray currentMessageActions = SSU.ifsetJSONArray(currentMessage, "actions");
										LinkedList<CharSequence> itemLabels = new LinkedList<>();
										for (int a = 0, na = currentMessageActions.length(); a < na; a++) {
											itemLabels.add(SSU.ifsetString(SSU.ifsetJSONObject(currentMessageActions, a), "text"));
										}
										CharSequence[] charSequences = itemLabels.toArray(new CharSequence[itemLabels.size()]);
										LinearLayout layout_message_layout_root = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_message, null);
										((TextView) layout_message_layout_root.findViewById(R.id.layout_message_textView_message)).setText(SSU.ifsetString(currentMessage, "message"));
										// The item labels come from each action's "text" in order,
										// so the index which maps back to the same entry of
										// currentMessageActions.
										AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).setCancelable(false).setCustomTitle(layout_message_layout_root).setItems(charSequences, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												final JSONObject currentAction = SSU.ifsetJSONObject(currentMessageActions, which);
												// ogni azione apre gli indirizzi indicati in args
												// KO -> chiudi app
												final String type = SSU.ifsetString(currentAction, "type");
												final JSONArray args = SSU.ifsetJSONArray(currentAction, "args");
												dialog.dismiss();
												for (int p = 0, np = args.length(); p < np; p++) {
													// Every string in args is opened with ACTION_VIEW,
													// so one action can open several addresses.
													startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SSU.ifsetString(args, p))));
												}
												if ("KO".equals(type)) {
													canContinue[0] = false;
												}
												if (lastMessage) {
													// After the last message, a single "KO" from either
													// a dismiss field or a chosen action type closes
													// every activity instead of continuing.
													if (canContinue[0]) {
														finishSynchronization();
													} else ActivityStack.finishAll(null);
												} else messagesCallback.run();
											}
										}).create();
										alertDialogs.add(alertDialog);
									}
									messagesCallback.run();
								}
							}

							@Override
							public void onError(Exception ex) {
								// As after a failed step: the user can retry and go back.
								isSynchronizing = false;
								main_button_retry.setVisibility(View.VISIBLE);
								if (!isFinishing())
									new AlertDialog.Builder(MainActivity.this).setCancelable(true).setMessage("Errore di comunicazione. Assicurati di avere una connessione dati attiva.").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											dialog.dismiss();
										}
									}).show();
							}
						});
					}
				}
			}
		};
		// The first run resets the bar to 0 and hides retry before any step starts.
		progressCountCallback.run();

		// Local pending requests, options, groups and pricings are purged before the fresh sync
		// refills them.
		Database.storage(getApplicationContext()).purgePendingRequests();
		Database.storage(getApplicationContext()).purgeOptionsAndGroups();
		Database.storage(getApplicationContext()).purgePricings(null);

		Network.service(getApplicationContext()).synchronizeProfile(false, new Network.SynchronizationHandler() {
			@Override
			public void onComplete(boolean success) {
				// The profile step must succeed before options and pricings are requested; those
				// two then run in parallel and report in any order.
				progressCount[0] += progressDelta;
				if (!success) {
					// le due sincronizzazioni successive non partono: conteggio anche i loro passi
					progressCount[0] += 2 * progressDelta;
					progressError.add(new Exception("Impossibile recuperare i dati del profilo."));
					progressCountCallback.run();
				} else {
					progressCountCallback.run();

					/*
					 * controllo lo status dei Play Services e provo a registrare il client G.C.M.
					 */
					if (checkPlayServices()) {
						startService(new Intent(MainActivity.this, RegistrationIntentService.class));
					}

					Network.service(getApplicationContext()).synchronizeOptions(new Network.SynchronizationHandler() {
						@Override
						public void onComplete(boolean success) {
							// A completion counts as a finished step whatever its success flag;
							// only onError records an error.
							progressCount[0] += progressDelta;
							progressCountCallback.run();
						}

						@Override
						public void onError(Exception ex) {
							progressCount[0] += progressDelta;
							progressError.add(ex);
							progressCountCallback.run();
						}
					});
					Network.service(getApplicationContext()).synchronizePricings(new Network.SynchronizationHandler() {
						@Override
						public void onComplete(boolean success) {
							progressCount[0] += progressDelta;
							progressCountCallback.run();
						}

						@Override
						public void onError(Exception ex) {
							progressCount[0] += progressDelta;
							progressError.add(ex);
							progressCountCallback.run();
						}
					});
				}
			}

			@Override
			public void onError(Exception ex) {
				progressCount[0] += progressDelta;
				// le due sincronizzazioni successive non partono: conteggio anche i loro passi
				progressCount[0] += 2 * progressDelta;
				progressError.add(ex);
				progressCountCallback.run();
			}
		});
	}

	@SuppressWarnings("ConstantConditions")
	private void finishSynchronization() {
		// Reset hooks of the summary, options and pricing screens are called so that they rebuild
		// from the freshly synced data.
		SummaryActivity.resetSummary();
		SummaryFixedActivity.resetFixedSummary();
		OptionsActivity.resetOptions();
		PricingActivity.resetPricings();
		Map<String, String> userByActiveSession = Database.storage(getApplicationContext()).userByActiveSession();
		// Both flags count as confirmed only when the stored string is exactly "1"; a missing key
		// counts as unconfirmed.
		boolean emailConfirmed = "1".equals(userByActiveSession.get("int_utenteconfermaemail"));
		boolean phoneConfirmed = "1".equals(userByActiveSession.get("int_utenteconfermacellulare"));
		// The phone check comes first and sends the user to the PIN screen instead of the
		// destination. An unconfirmed email only shows a reminder before the destination.
		if (!phoneConfirmed) {
			if (getCurrentFocus() != null) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
			if (!isFinishing())
				new AlertDialog.Builder(MainActivity.this).setCancelable(true).setMessage("Per poter usufruire del servizio è necessario confermare il tuo numero di cellulare.").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						startActivity(new Intent(getApplicationContext(), PINActivity.class));
						// isSynchronizing is cleared only as the screen finishes, so taps stay
						// blocked until then; OK and cancel lead to the same place.
						isSynchronizing = false;
						finish();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						startActivity(new Intent(getApplicationContext(), PINActivity.class));
						isSynchronizing = false;
						finish();
					}
				}).show();
		} else if (!emailConfirmed) {
			if (getCurrentFocus() != null) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
			if (!isFinishing())
				new AlertDialog.Builder(MainActivity.this).setCancelable(true).setMessage("Ricorda di confermare il tuo indirizzo E-Mail per abilitare la ricezione degli aggiornamenti sulle tue corse.").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						gotoFinalActivity();
						isSynchronizing = false;
						finish();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						gotoFinalActivity();
						isSynchronizing = false;
						finish();
					}
				}).show();
		} else {
			gotoFinalActivity();
			isSynchronizing = false;
			finish();
		}
	}

	private void gotoFinalActivity() {
		// An affiliated user lands on the menu, which also offers the payments; everyone else on
		// the map.
		String int_utenteconvenzioneid = Database.storage(getApplicationContext()).userByActiveSession().get("int_utenteconvenzioneid");
		// A missing id, or one not above zero, leads to the map. Example: "0" opens MapActivity,
		// "12" opens MenuActivity. A non-numeric value throws from Integer.valueOf.
		final Class<?> finalActivityClass = int_utenteconvenzioneid != null && Integer.valueOf(int_utenteconvenzioneid) > 0 ? MenuActivity.class : MapActivity.class;
		Intent finalActivityIntent = new Intent(MainActivity.this, finalActivityClass);
		// NEW_TASK is added because this activity finishes right after, so the destination becomes
		// the base of the task.
		finalActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(finalActivityIntent);

		/*
		 * se è stata chiamata la MainActivity tramite notifica, apro direttamente la HistoryDetailActivity,
		 * preceduto da un altro controllo sui dati dell'utente, da effettuare per dare il permesso di visualizzare
		 * l'aggiornamento.
		 */
		if (scheduledNotification != null) {
			try {
				scheduledNotification.getString("message");
				final String session = scheduledNotification.getString("session");
				final String section = scheduledNotification.getString("section");
				final String id = scheduledNotification.getString("id");
				HashMap<String, String> user = Database.storage(getApplicationContext()).userByActiveSession();

				if ("RH".equals(section) && user.get("var_utentesessioneid").equals(session)) {
					isProcessingNotification = true;
					final int historyRequestId = Integer.valueOf(id);
					Network.service(getApplicationContext()).synchronizeHistory(historyRequestId, new Network.SynchronizationHandler() {
						@Override
						public void onComplete(boolean success) {
							if (success) {
								// The just-started destination is kept and the history screens
								// open on top of it.
								ActivityStack.finishAllExcept(finalActivityClass, new Runnable() {
									@Override
									public void run() {
										Intent historyIntent = new Intent(MainActivity.this, HistoryActivity.class);
										historyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
										startActivity(historyIntent);
										Intent historyDetailIntent = new Intent(MainActivity.this, HistoryDetailActivity.class);
										historyDetailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
										HistoryDetailActivity.setHistoryRequestId(historyRequestId);
										startActivity(historyDetailIntent);
										isProcessingNotification = false;
									}
								});
							} else {
								isProcessingNotification = false;
								if (!isFinishing())
									new AlertDialog.Builder(MainActivity.this).setCancelable(true).setMessage("E' necessario accedere con un profilo differente per visualizzare gli aggiornamenti per questa corsa.").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											dialog.dismiss();
										}
									}).show();
							}
						}

						@Override
						public void onError(Exception ex) {
							isProcessingNotification = false;
							if (!isFinishing())
								new AlertDialog.Builder(MainActivity.this).setCancelable(true).setMessage("Errore di comunicazione. Controlla di avere una connessione dati attiva.").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
									}
								}).show();
						}
					});
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Cleared whether or not it matched or threw, so a notification is replayed at most once.
		scheduledNotification = null;
	}

	/**
	 * Shows either the sync layout or the login layout and hides the other; isAnimatingMainLayouts
	 * clears only after both fades have called back.
	 */
	private void switchToSync(boolean sync, boolean animated) {
		final RelativeLayout main_layout_login = (RelativeLayout) findViewById(R.id.main_layout_login);
		final RelativeLayout main_layout_sync = (RelativeLayout) findViewById(R.id.main_layout_sync);
		isAnimatingMainLayouts = true;
		final int[] animationsCount = new int[] { 0 };
		final Runnable animationsCountCallback = new Runnable() {
			@Override
			public void run() {
				if (animationsCount[0] == 2) {
					isAnimatingMainLayouts = false;
				}
			}
		};
		switchLayoutVisibility(main_layout_login, !sync, animated, new Runnable() {
			@Override
			public void run() {
				animationsCount[0]++;
				animationsCountCallback.run();
			}
		});
		switchLayoutVisibility(main_layout_sync, sync, animated, new Runnable() {
			@Override
			public void run() {
				animationsCount[0]++;
				animationsCountCallback.run();
			}
		});
	}

	/**
	 * Full mode shows the form and the recovery button and hides the email and phone choice
	 * buttons; collapsed mode does the opposite.
	 */
	private void switchToFullLogin(final boolean full, boolean animated) {
		final LinearLayout main_layout_form = (LinearLayout) findViewById(R.id.main_layout_form);
		final LinearLayout main_layout_buttons = (LinearLayout) findViewById(R.id.main_layout_buttons);
		final Button main_button_recovery = (Button) findViewById(R.id.main_button_recovery);
		isAnimatingLoginLayout = true;
		isFullLoginVisible = !full;
		final int[] animationsCount = new int[] { 0 };
		final Runnable animationsCountCallback = new Runnable() {
			@Override
			public void run() {
				// Runs after each of the three fades; the flags change when the count reaches two.
				if (animationsCount[0] == 2) {
					isAnimatingLoginLayout = false;
					isFullLoginVisible = full;
				}
			}
		};
		// The keyboard is hidden only when collapsing, since the collapsed state has no text
		// fields.
		if (!full && getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		switchLayoutVisibility(main_layout_form, full, animated, new Runnable() {
			@Override
			public void run() {
				animationsCount[0]++;
				animationsCountCallback.run();
			}
		});
		switchLayoutVisibility(main_layout_buttons, !full, animated, new Runnable() {
			@Override
			public void run() {
				animationsCount[0]++;
				animationsCountCallback.run();
			}
		});
		switchLayoutVisibility(main_button_recovery, full, animated, new Runnable() {
			@Override
			public void run() {
				animationsCount[0]++;
				animationsCountCallback.run();
			}
		});
	}

	@SuppressWarnings("RedundantCast")
	@SuppressLint("NewApi")
	private void switchLayoutVisibility(final View layout, final boolean visible, final boolean animated, final Runnable callback) {
		Animation fade1 = new AlphaAnimation((float) (visible ? 1 : 0), (float) (!visible ? 1 : 0));
		fade1.setDuration(0);
		// fillAfter keeps the snapped alpha between the end of fade1 and the start of fade2.
		fade1.setFillAfter(true);
		fade1.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				layout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				Animation fade2 = new AlphaAnimation((float) (visible ? 0 : 1), (float) (visible ? 1 : 0));
				fade2.setDuration(animated ? 100 : 0);
				fade2.setFillAfter(true);
				fade2.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						layout.setVisibility(visible ? View.VISIBLE : View.GONE);
						// The animation is cleared once the visibility is final, so the filled
						// alpha no longer overrides the view.
						layout.clearAnimation();
						if (callback != null) {
							callback.run();
						}
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});
				layout.startAnimation(fade2);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		layout.startAnimation(fade1);
	}

	/**
	 * Controlla che il dispositivo possegga Play Services.
	 */
	private boolean checkPlayServices() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		// Any result other than SUCCESS returns false. A user-resolvable error also shows Google's
		// dialog, and any other error is only logged.
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (apiAvailability.isUserResolvableError(resultCode)) {
				apiAvailability.getErrorDialog(this, resultCode, 9000).show();
			} else {
				Log.i("GoogleApiAvailability", "This device is not supported.");
			}
			return false;
		}
		return true;
	}

	/**
	 * The one place that toggles isUserInteractionEnabled, together with the login spinner.
	 */
	private void setBusy(boolean busy) {
		isUserInteractionEnabled = !busy;
		ProgressBar main_progresBar_login = (ProgressBar) findViewById(R.id.main_progressBar_login);
		main_progresBar_login.setVisibility(busy ? View.VISIBLE : View.GONE);
	}

	/**
	 * Clears the email, phone and password fields, including any that are hidden.
	 */
	private void resetLoginForm() {
		EditText main_editText_email = (EditText) findViewById(R.id.main_editText_email);
		EditText main_editText_phone = (EditText) findViewById(R.id.main_editText_phone);
		EditText main_editText_password = (EditText) findViewById(R.id.main_editText_password);
		main_editText_email.getText().clear();
		main_editText_phone.getText().clear();
		main_editText_password.getText().clear();
	}
}
