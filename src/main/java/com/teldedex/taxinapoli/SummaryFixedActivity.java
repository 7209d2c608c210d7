/*
 * Builds and sends a taxi request from the fixed point stored for the active session, either
 * immediately or as a reservation for a later date and time. onCreate prepares a blurred
 * background, loads the fixed point row and wires the buttons. Each onResume calls reloadSummary,
 * which rebuilds the button labels from the static selections held by OptionsActivity and
 * PricingActivity and from the static selectedDate. The confirm button shows a summary dialog
 * whose positive answer calls commit; commit stores the request through Database, sends it through
 * Network and, on success, opens RealtimeActivity.
 */
package com.teldedex.taxinapoli;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.teldedex.taxinapoli.classes.ActivityStack;
import com.teldedex.taxinapoli.classes.SSU;
import com.teldedex.taxinapoli.classes.database.Database;
import com.teldedex.taxinapoli.classes.network.Network;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each instance is registered with ActivityStack, so the menu actions can close this screen
 * together with the rest of the stack before starting another one.
 */
public class SummaryFixedActivity extends AppCompatActivity
{
	/**
	 * Static, so a chosen date outlives this instance until resetFixedSummary sets it back to
	 * null. Null, or any value not strictly after the current moment, is treated as an immediate
	 * request.
	 */
	private static Date selectedDate = null;
	/**
	 * Read without a null check by reloadSummary and the confirm handler, so it must be loaded
	 * before onResume; only the "var_utenteragionesociale" entry is used.
	 */
	private static HashMap<String, String> currentFixedPoint;
	/**
	 * Handed to OptionsActivity, PricingActivity and RealtimeActivity through their static
	 * setters, so those screens show the same blurred image. When it is null, reloadSummary falls
	 * back to a pattern resource.
	 */
	private static Bitmap backgroundBitmap;
	/**
	 * Set when commit starts and cleared by every outcome of the send. While it is true, commit
	 * returns at once and the confirm button's touch listener consumes every touch.
	 */
	private boolean isCommitting;
	/**
	 * Non-cancellable, so the user cannot dismiss it while a request is being stored and sent.
	 */
	private ProgressDialog waitForRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_summary_fixed);

		// The matching ActivityStack.remove is in onDestroy.
		ActivityStack.push(this);

		waitForRequest = new ProgressDialog(this);
		waitForRequest.setIndeterminate(true);
		waitForRequest.setCancelable(false);
		waitForRequest.setMessage("Richiesta in corso");

		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.img_logo8888_small);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		}

		// The decoded image is replaced by its blurred copy (radius 25), and only the blurred copy
		// is kept in the static field.
		backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_splashscreen);
		backgroundBitmap = SSU.fastblur(this, backgroundBitmap, 25);

		currentFixedPoint = Database.storage(getApplicationContext()).fixedPointByActiveSession();

		final Button summary_fixed_button_date = (Button) findViewById(R.id.summary_fixed_button_date);
		final Button summary_fixed_button_time = (Button) findViewById(R.id.summary_fixed_button_time);

		summary_fixed_button_date.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Calendar.setTime needs a non-null date. reloadSummaryDate, reached from
				// onResume, always replaces a null selectedDate before this button can be clicked.
				final Calendar currentCalendar = Calendar.getInstance();
				currentCalendar.setTime(selectedDate);

				// The dialog is built with today's date, and updateDate then moves it to the
				// stored selection.
				final DatePickerDialog datePickerDialog = new DatePickerDialog(SummaryFixedActivity.this,
						new DatePickerDialog.OnDateSetListener()
						{
							@Override
							public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
							{
								// The date is rebuilt from selectedDate rather than the outer
								// calendar, so only the date fields change and the time is kept.
								// For example, 14:30 on the 3rd becomes 14:30 on the 5th after
								// picking the 5th.
								final Calendar currentCalendar = Calendar.getInstance();
								currentCalendar.setTime(selectedDate);

								currentCalendar.set(Calendar.YEAR, year);
								currentCalendar.set(Calendar.MONTH, monthOfYear);
								currentCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

								selectedDate = currentCalendar.getTime();
								// If the new value is not in the future, reloadSummaryDate
								// replaces it with the current moment and shows the immediate
								// labels.
								reloadSummaryDate();
							}
						}, Calendar.getInstance().get(Calendar.YEAR),
						Calendar.getInstance().get(Calendar.MONTH),
						Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
				datePickerDialog.updateDate(currentCalendar.get(Calendar.YEAR),
						currentCalendar.get(Calendar.MONTH),
						currentCalendar.get(Calendar.DAY_OF_MONTH));
				datePickerDialog.show();
			}
		});

		summary_fixed_button_time.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final Calendar currentCalendar = Calendar.getInstance();
				currentCalendar.setTime(selectedDate);

				// The last constructor argument selects a 24-hour clock. updateTime then moves the
				// picker to the stored hour and minute.
				final TimePickerDialog timePickerDialog = new TimePickerDialog(SummaryFixedActivity.this,
						new TimePickerDialog.OnTimeSetListener()
						{
							@Override
							public void onTimeSet(TimePicker view, int hourOfDay, int minute)
							{
								// Only the hour and minute are replaced; the date, seconds and
								// milliseconds stay as they were. Picking a time earlier than now
								// on today's date therefore becomes an immediate request again.
								final Calendar currentCalendar = Calendar.getInstance();
								currentCalendar.setTime(selectedDate);

								currentCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
								currentCalendar.set(Calendar.MINUTE, minute);

								selectedDate = currentCalendar.getTime();
								reloadSummaryDate();
							}
						}, Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
						Calendar.getInstance().get(Calendar.MINUTE),
						true);
				timePickerDialog.updateTime(currentCalendar.get(Calendar.HOUR_OF_DAY),
						currentCalendar.get(Calendar.MINUTE));
				timePickerDialog.show();
			}
		});

		final Button summary_fixed_button_options = (Button) findViewById(R.id.summary_fixed_button_options);
		summary_fixed_button_options.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				// The background must be set before the options screen starts, because that screen
				// reads it from its static field.
				OptionsActivity.setBackgroundBitmap(backgroundBitmap);
				startActivity(new Intent(SummaryFixedActivity.this, OptionsActivity.class));
			}
		});


		final Button summary_fixed_button_pricing = (Button) findViewById(R.id.summary_fixed_button_pricing);
		summary_fixed_button_pricing.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PricingActivity.setBackgroundBitmap(backgroundBitmap);
				startActivity(new Intent(SummaryFixedActivity.this, PricingActivity.class));
			}
		});

		final Button summary_fixed_button_confirm = (Button) findViewById(R.id.summary_fixed_button_confirm);

		// Returning true consumes the touch, so the click listener below never fires while a
		// commit is running.
		summary_fixed_button_confirm.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return isCommitting;
			}
		});

		summary_fixed_button_confirm.setOnClickListener(new View.OnClickListener()
		{
			// This field initializer runs when the listener is created, after setContentView, so
			// the lookup finds the view.
			final EditText summary_fixed_editText_annotations = (EditText) findViewById(R.id.summary_fixed_editText_annotations);

			@Override
			public void onClick(View v)
			{
				// The same strict "after now" test is repeated in reloadSummaryDate and commit. It
				// chooses the dialog title and the request-date line.
				boolean isReservation = selectedDate.compareTo(new Date()) > 0;

				final SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
				final SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm", Locale.getDefault());

				String var_richiestadata = !isReservation?
						"Richiesta al momento" :
						"Prenotazione per il " + formatDate.format(selectedDate) +
								" alle " + formatTime.format(selectedDate);
				String var_richiestaopzioni = "";
				LinkedList<HashMap<String, Object>> accessories = OptionsActivity.getCurrentSelection(getApplicationContext());
				// Only accessories whose chosen value differs from their default are listed, and a
				// missing id counts as 0. Each one adds a "group: option" line.
				for (HashMap<String, Object> currentAccessory : accessories)
				{
					int optionId = Integer.valueOf(currentAccessory.get("IDCaratCorsa") == null? "0" : currentAccessory.get("IDCaratCorsa").toString());
					int defaultId = Integer.valueOf(currentAccessory.get("ValDefault") == null? "0" : currentAccessory.get("ValDefault").toString());
					String groupDesc = currentAccessory.get("TXDescrizione") == null? "" : currentAccessory.get("TXDescrizione").toString();
					String optionDesc = currentAccessory.get("TXDesAppCliente") == null? "" : currentAccessory.get("TXDesAppCliente").toString();
					if (optionId != defaultId)
					{
						var_richiestaopzioni += groupDesc + ": " + optionDesc + "\n";
					}
				}
				// Removes only the final newline. When no accessory differs from its default, a
				// placeholder word is shown instead.
				var_richiestaopzioni = var_richiestaopzioni.replaceAll("\n$", "");
				if (var_richiestaopzioni.trim().length() == 0) var_richiestaopzioni = "Nessuno";
				HashMap<String, Object> pricing = PricingActivity.getCurrentSelection();
				// The amount is divided by 100 for display. For example, 1250 becomes 12.50, using
				// the default locale's decimal separator.
				long int_tariffaprezzo = Long.valueOf(String.valueOf(pricing.get("MNImporto")));
				String priceString = String.format("€ %.2f", Long.valueOf(String.valueOf(pricing.get("MNImporto"))) / 100.0d);
				String var_richiestanote = summary_fixed_editText_annotations.getText().toString().trim();
				if (var_richiestanote.length() <= 0) var_richiestanote = "Nessuna";
				String message = "";
				message += "Nominativo: " + currentFixedPoint.get("var_utenteragionesociale") + "\n\n";
				message += var_richiestadata + "\n\n";
				message += "Accessori:\n" + var_richiestaopzioni + "\n\n";
				// The price is appended in brackets only when it is positive, so a zero amount
				// shows the destination alone.
				message += "Tariffa:\n" + pricing.get("Destinazione") + ((int_tariffaprezzo > 0)? (" (" + priceString + ")") : "") + "\n\n";
				message += "Note:\n" + var_richiestanote + "\n\n";
				message += "Procedere con l'invio?";

				// Skips the dialog if the activity is finishing or if another window, such as an
				// already open summary dialog, holds the focus, so repeated taps do not stack
				// dialogs.
				if (!SummaryFixedActivity.this.isFinishing() && SummaryFixedActivity.this.hasWindowFocus())
				{
					final AlertDialog.Builder summary_confirm_modal = new AlertDialog.Builder(SummaryFixedActivity.this)
							.setTitle("Riepilogo " + (isReservation? "Prenotazione" : "Richiesta"))
							.setCancelable(true)
							.setMessage(message)
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									// commit runs before the dialog closes; the progress dialog
									// then takes over the screen.
									commit();
									dialog.dismiss();
								}
							})
							.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
								}
							});
					summary_confirm_modal.show();
				}
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Runs on every return to this screen, so choices made in the options or pricing screens
		// appear at once.
		reloadSummary();
	}

	@Override
	public void onBackPressed()
	{
		// Back is treated as logout. After confirmation it logs out on the network and locally,
		// then returns to MainActivity with the stack cleared above it.
		if (!isFinishing())
		{
			final AlertDialog.Builder logout_modal = new AlertDialog.Builder(SummaryFixedActivity.this).setCancelable(true).setMessage("Uscendo sarà necessario effettuare nuovamente il login per usufruire del servizio e ricevere le notifiche. Continuare?").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					Network.service(getApplicationContext()).requestLogout();
					Database.storage(getApplicationContext()).performLogout();

					final Intent intent = new Intent(SummaryFixedActivity.this, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);

					finish();

					dialog.dismiss();
				}
			}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			logout_modal.show();
		}
	}

	@Override
	protected void onDestroy()
	{
		// Unregisters the instance so that later ActivityStack.finishAll calls do not reach a
		// destroyed activity.
		ActivityStack.remove(this);
		// A request still in flight must not leave its progress window behind.
		if (waitForRequest.isShowing()) waitForRequest.dismiss();

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_summary_fixed, menu);

		// Up to four custom menu slots, named "_action_custom1" to "_action_custom4", are looked
		// up by resource name. A slot is visible when its index is below the count and takes its
		// title from the "label" entry. For example, with a count of 2 only slots 1 and 2 show.
		final int custom = Network.service(getApplicationContext()).getMenuAdditionCount();
		final String prefix = "summary_fixed";
		for (int i = 0; i < 4; i++)
		{
			int id = getResources().getIdentifier(prefix + "_action_custom" + String.valueOf(i+1), "id", getPackageName());
			if (id > 0) menu.findItem(id).setVisible(custom > i);
			if (i < custom)
				menu.findItem(id).setTitle(Network.service(getApplicationContext()).getMenuAddition(i, "label"));
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		switch (id)
		{
			// Clears the static state of every step of the request flow, then restarts from
			// MapActivity once ActivityStack has finished all activities.
			case R.id.summay_fixed_action_newrequest:
				SummaryActivity.resetSummary();
				resetFixedSummary();

				OptionsActivity.resetOptions();
				PricingActivity.resetPricings();

				final Intent intent = new Intent(this, MapActivity.class);
				ActivityStack.finishAll(new Runnable()
				{
					@Override
					public void run()
					{
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					}
				});
				break;
			case R.id.summay_fixed_action_history:
				final Intent intent_history = new Intent(this, HistoryActivity.class);
				// MapActivity is kept, so the history screen opens on top of the map instead of
				// replacing it.
				ActivityStack.finishAllExcept(MapActivity.class, new Runnable()
				{
					@Override
					public void run()
					{
						intent_history.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent_history);
					}
				});
				break;
			case R.id.summay_fixed_action_terms:
				startActivity(new Intent(this, TermsActivity.class));
				break;
			case R.id.summay_fixed_action_profile:
				final Intent intent_profile = new Intent(this, ProfileActivity.class);
				ActivityStack.finishAllExcept(MapActivity.class, new Runnable()
				{
					@Override
					public void run()
					{
						intent_profile.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent_profile);
					}
				});
				break;
			case R.id.summay_fixed_action_exit:
				if (!this.isFinishing())
				{
					// Same logout confirmation as back, but the whole ActivityStack is finished
					// before MainActivity starts.
					final AlertDialog.Builder logout_modal = new AlertDialog.Builder(SummaryFixedActivity.this).setCancelable(true).setMessage("Uscendo sarà necessario effettuare nuovamente il login per usufruire del servizio e ricevere le notifiche. Continuare?").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							Network.service(getApplicationContext()).requestLogout();
							Database.storage(getApplicationContext()).performLogout();

							final Intent intent = new Intent(SummaryFixedActivity.this, MainActivity.class);
							ActivityStack.finishAll(new Runnable()
							{
								@Override
								public void run()
								{
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
									startActivity(intent);
								}
							});

							dialog.dismiss();
						}
					}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
					logout_modal.show();
				}
				break;
			// The up arrow leads to the same logout confirmation as the back key.
			case android.R.id.home:
				this.onBackPressed();
				break;
			default:
				// Custom items are recognised by an entry name ending in "customN", and N-1
				// indexes the "url" entry opened with a view intent. Any exception, such as an id
				// with no resource name, a bad URI or no app to handle it, is printed and passed
				// to the default handling.
				try
				{
					final String resourceName = this.getResources().getResourceEntryName(id);
					final Pattern pattern = Pattern.compile("custom(\\d+)$");
					final Matcher matcher = pattern.matcher(resourceName);
					if (matcher.find())
					{
						final Intent intent_custom = new Intent(Intent.ACTION_VIEW);
						intent_custom.setData(Uri.parse(Network.service(getApplicationContext()).getMenuAddition(Integer.valueOf(matcher.group(1)) - 1, "url")));
						startActivity(intent_custom);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					return super.onOptionsItemSelected(item);
				}
				break;
		}

		return true;
	}

	private void reloadSummary()
	{
		final RelativeLayout summary_fixed_layout_root = (RelativeLayout) findViewById(R.id.summary_fixed_layout_root);
		if (backgroundBitmap != null)
		{
			// setBackground exists only from API 16, so older devices use setBackgroundDrawable.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				summary_fixed_layout_root.setBackgroundDrawable(new BitmapDrawable(getResources(), backgroundBitmap));
			else
				summary_fixed_layout_root.setBackground(new BitmapDrawable(getResources(), backgroundBitmap));
		}
		else
		{
			summary_fixed_layout_root.setBackgroundResource(R.drawable.pat_background);
		}

		final TextView summary_fixed_textView_address = (TextView) findViewById(R.id.summary_fixed_textView_address);
		summary_fixed_textView_address.setText(currentFixedPoint.get("var_utenteragionesociale"));

		reloadSummaryDate();

		// Uses the same filter as the confirm summary, but joins entries with ", " on one line.
		// For example, two changed accessories give "A: x, B: y" once the trailing separator is
		// removed.
		String var_richiestaopzioni = "";
		LinkedList<HashMap<String, Object>> accessories = OptionsActivity.getCurrentSelection(getApplicationContext());
		for (HashMap<String, Object> currentAccessory : accessories)
		{
			int optionId = Integer.valueOf(currentAccessory.get("IDCaratCorsa") == null? "0" : currentAccessory.get("IDCaratCorsa").toString());
			int defaultId = Integer.valueOf(currentAccessory.get("ValDefault") == null? "0" : currentAccessory.get("ValDefault").toString());
			String groupDesc = currentAccessory.get("TXDescrizione") == null? "" : currentAccessory.get("TXDescrizione").toString();
			String optionDesc = currentAccessory.get("TXDesAppCliente") == null? "" : currentAccessory.get("TXDesAppCliente").toString();
			if (optionId != defaultId)
			{
				var_richiestaopzioni += groupDesc + ": " + optionDesc + ", ";
			}
		}
		var_richiestaopzioni = var_richiestaopzioni.replaceAll(",\\s$", "");
		final Button summary_fixed_button_options = (Button) findViewById(R.id.summary_fixed_button_options);
		if (var_richiestaopzioni.trim().length() > 0)
			summary_fixed_button_options.setText(var_richiestaopzioni);
		else
			summary_fixed_button_options.setText("Inserisci opzioni");

		HashMap<String, Object> pricing = PricingActivity.getCurrentSelection();
		// Both values are parsed from String.valueOf, so the pricing map must hold numeric
		// "IDCorsa" and "MNImporto" entries. A missing entry becomes the text "null", which the
		// parse rejects.
		int int_tariffaid = Integer.valueOf(String.valueOf(pricing.get("IDCorsa")));
		long int_tariffaprezzo = Long.valueOf(String.valueOf(pricing.get("MNImporto")));
		String priceString = String.format("€ %.2f", Long.valueOf(String.valueOf(pricing.get("MNImporto"))) / 100.0d);
		priceString = pricing.get("Destinazione") + ((int_tariffaprezzo > 0)? (" (" + priceString + ")") : "");
		final Button summary_fixed_button_pricing = (Button) findViewById(R.id.summary_fixed_button_pricing);
		// A positive tariff id shows the destination with any positive price; otherwise a fixed
		// "agreed fare" label is shown.
		if (int_tariffaid > 0)
			summary_fixed_button_pricing.setText(priceString);
		else
			summary_fixed_button_pricing.setText("Tariffa concordata");
	}

	private void reloadSummaryDate()
	{
		// This is the only place that replaces a null date with the current moment.
		if (selectedDate == null)
		{
			selectedDate = new Date();
		}

		final Button summary_fixed_button_date = (Button) findViewById(R.id.summary_fixed_button_date);
		final Button summary_fixed_button_time = (Button) findViewById(R.id.summary_fixed_button_time);

		// A selection that is not in the future is reset to the current moment, so a reservation
		// time that has already passed becomes an immediate request.
		if (selectedDate.compareTo(new Date()) <= 0)
		{
			selectedDate = new Date();
			summary_fixed_button_date.setText("Oggi");
			summary_fixed_button_time.setText("Adesso");
		}
		else
		{
			final SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
			final SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm", Locale.getDefault());
			summary_fixed_button_date.setText(formatDate.format(selectedDate));
			summary_fixed_button_time.setText(formatTime.format(selectedDate));
		}
	}

	private void commit()
	{
		// Guards against a second send while the first is still being stored or sent.
		if (!isCommitting)
		{
			isCommitting = true;

			// Hides the keyboard left open by the notes field so it does not cover the progress
			// dialog.
			if (getCurrentFocus() != null)
			{
				final InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}

			waitForRequest.show();

			final EditText summary_fixed_editText_annotations = (EditText) findViewById(R.id.summary_fixed_editText_annotations);

			// Acts as an out parameter. The save call is expected to put the stored request id in
			// index 0, which stays 0 if nothing is stored.
			final int[] pendingRequestId = new int[1];

			// Immediate requests are saved without a date and put RealtimeActivity in normal mode.
			// Future dates are saved as reservations and use one-shot mode. The mode is set before
			// sending so it is ready when RealtimeActivity opens.
			if (selectedDate.compareTo(new Date()) <= 0)
			{
				Database.storage(getApplicationContext()).saveFixedPointRequest(
						summary_fixed_editText_annotations.getText().toString().trim(),
						OptionsActivity.getCurrentSelection(getApplicationContext()),
						PricingActivity.getCurrentSelection(),
						pendingRequestId);
				// immediate request
				RealtimeActivity.setRealtimeMode(RealtimeActivity.MODE_NORMAL);
			}
			else
			{
				Database.storage(getApplicationContext()).saveFixedPointReservation(
						selectedDate,
						summary_fixed_editText_annotations.getText().toString().trim(),
						OptionsActivity.getCurrentSelection(getApplicationContext()),
						PricingActivity.getCurrentSelection(),
						pendingRequestId);
				// reservation
				RealtimeActivity.setRealtimeMode(RealtimeActivity.MODE_ONESHOT);
			}

			// A positive id is required before anything is sent; otherwise the local failure
			// branch below runs.
			if ((pendingRequestId.length == 1) && (pendingRequestId[0] > 0))
			{
				Network.service(getApplicationContext()).sendRequest(pendingRequestId[0], new Network.RequestSynchronizationHandler()
				{
					@Override
					public void onComplete(boolean success, int[] historyRequestId)
					{
						// The flag and the spinner are reset before anything else, so the user can
						// retry after a failure.
						isCommitting = false;
						if (waitForRequest.isShowing()) waitForRequest.dismiss();

						if (success)
						{
							// RealtimeActivity reads the history id and background from static
							// fields, so both are set before it starts. This screen then finishes.
							RealtimeActivity.setRealtimeHistoryRequestId(historyRequestId[0]);
							RealtimeActivity.setBackgroundBitmap(backgroundBitmap);

							final Intent intent = new Intent(SummaryFixedActivity.this, RealtimeActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(intent);
							finish();
						}
						else if (!SummaryFixedActivity.this.isFinishing())
						{
							final AlertDialog.Builder sending_error_modal = new AlertDialog.Builder(SummaryFixedActivity.this).setCancelable(true).setMessage("Errore durante l'invio della richiesta. Se il problema persiste prova ad effettuare un nuovo accesso.").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
								}
							});
							sending_error_modal.show();
						}
					}

					@Override
					public void onError(Exception error)
					{
						isCommitting = false;
						if (waitForRequest.isShowing()) waitForRequest.dismiss();

						if (!SummaryFixedActivity.this.isFinishing())
						{
							final AlertDialog.Builder sending_error_modal = new AlertDialog.Builder(SummaryFixedActivity.this).setCancelable(true).setMessage("Errore durante l'invio della richiesta. Se il problema persiste prova ad effettuare un nuovo accesso.").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
								}
							});
							sending_error_modal.show();
						}
					}
				});
			}
			else
			{
				// Same cleanup and error dialog as the network failure paths, for a request that
				// could not be stored.
				isCommitting = false;
				if (waitForRequest.isShowing()) waitForRequest.dismiss();

				if (!isFinishing())
				{
					final AlertDialog.Builder sending_error_modal = new AlertDialog.Builder(SummaryFixedActivity.this).setCancelable(true).setMessage("Errore durante l'invio della richiesta. Se il problema persiste prova ad effettuare un nuovo accesso.").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
					sending_error_modal.show();
				}
			}
		}
	}

	/**
	 * Clearing the date makes the next reloadSummaryDate start again from the current moment. The
	 * new-request menu action calls it along with the other reset methods.
	 */
	public static void resetFixedSummary()
	{
		selectedDate = null;
	}
}
